/*
 * Reads a map layer's description from the main map stream and checks it against the layer's own
 * ".l" file, then loads that file's cell offsets, record data, label priorities and lookup
 * dictionaries when the layer is opened. The constructor calls InitLayer, which only reads
 * headers, records an error code and closes the file. Open reopens the file, loads the segments
 * InitLayer located, and keeps the file open so PositionFileOnCellData can seek in it until Close.
 * The record getters decode fixed-width big-endian fields from Data and resolve them through the
 * dictionaries. A double-buffered 2-bit-per-cell danger map is rebuilt between
 * StartDangerStateBuild and EndDangerStateBuild under DangerSync.
 */
package com.cyteren.taider.map;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Представление слоя карты.
 *
 */
public class Layer
{
	private static final String LTAG = Layer.class.getSimpleName();

	/**
	 * InitLayer rejects a layer whose first header value differs from this signature, and one
	 * whose version is greater than LayerFileFormatVersion.
	 */
	private static final int   LayerFileSignature = 460299723;
	private static final int   LayerFileFormatVersion = 1;
	// маски заголовка файла слоя (значения-заполнители)
	private static final long[] LayerFileHeaderMsk = new long[] {
		0L, 0L, 0L, 0L,
		0L, 0L, 0L, 0L,
		0L, 0L, 0L, 0L,
		0L, 0L
	};
	// маски данных файла слоя (значения-заполнители)
	public static final long[] LayerFileDataMsk = new long[] {
		0L, 0L, 0L, 0L
	};

	/**
	 * Bits tested in Flags, which InitLayer reads from the data segment; both can be set at once.
	 */
	private static final int   LayerIsobathFlag = 1;
	private static final int   LayerDangerFlag = 2;

	public ShapeType GeoType;

	public LayerType Type;


	private String FileDir;
	private File   AbstractFile;
	private int    Number;
	private boolean isopen;
	/**
	 * Zero after a successful InitLayer and Open; otherwise an InitLayer code (1 to 25, or 1999),
	 * or 1000 plus an Open code once Open fails.
	 */
	private int    ErrorCode;

	private RandomAccessFile RAFile;

	/**
	 * Byte width of each record field, in record order; a field's offset is the sum of the widths
	 * before it.
	 */
	private int[]  FieldsLengths;
	private int[]  M_FieldIndexes;
	private int[]  M_KeyCounts;
	private int[]  M_StringKeyLengths;

	private Dictionary[] Dictionaries;

	private int AllCellsCount;
	private int UsedCellsCount;
	private int RecordsCount;
	private int RecordLength;
	private int FieldsCount;
	/**
	 * Index into LayerFileDataMsk used to read Data, kept in 0..3 by the mask applied when it is
	 * read.
	 */
	private int DtMskIdx;

	private int   PrioritiesCount;
	private int   G_SegOffset;
	private int   G_CellTableOffset;
	private int   G_DataOffset;
	private int   G_DataLen;
	/**
	 * Absolute position of each cell's geometry in the layer file; filled by Open and read by
	 * PositionFileOnCellData.
	 */
	private int[] CellsOffsets;

	private int   P_SegOffset;
	private int   P_DataOffset;
	private int   P_DataLen;
	/**
	 * Maps a packed label key to its position in the priority list; filled by Open only when the
	 * layer has priorities.
	 */
	private HashMap<Short, Short> Priorities;

	private int   D_SegOffset;
	private int   D_DataOffset;
	private int   D_DataLen;
	private byte[]  Data;

	private int[] M_SegOffsets;
	private int[] M_DataOffsets;
	private int[] M_DataLens;

	private int   Flags;

	private Object DangerSync = new Object();
	/**
	 * Two bits per cell, four cells per byte. Readers use DangerState while writers fill
	 * DangerStateBuild, and EndDangerStateBuild swaps the two.
	 */
	private byte[] DangerState = null;
	private byte[] DangerStateBuild = null;
	private int DangerStateFlag = 0;
	private boolean buildingdangerstate = false;
	private int DangerStateFlagBuild = 0;

	private static final String FileExtension  = ".l";

	/**
	 * Only records the path "<FileDirectory>/<LayerNumber>.l" (layer 7 gives "7.l") and runs
	 * InitLayer. The layer stays closed until Open is called, and getError reports why InitLayer
	 * failed.
	 */
	Layer(InputStream MapInputStream, String FileDirectory, int LayerNumber, int FileKey, int FileTag)
	{
		Number = LayerNumber;
		FileDir = FileDirectory;

		isopen = false;

		AbstractFile = new File(FileDir, Number + FileExtension);

		ErrorCode  = InitLayer(MapInputStream, FileKey, FileTag);
	}

	public int InitLayer(InputStream MapInputStream, int FileKey, int FileTag)
	{
		int result = 0;
		int seek = 0;
		int i;

		// The length is read before the existence checks; File.length() returns 0 for a missing
		// file, so FileSize < 68 also rejects it.
		int FileSize = (int)AbstractFile.length();

		if (!AbstractFile.isFile() || !AbstractFile.canRead() ||
			!AbstractFile.exists() || FileSize < 68) {
			result = 1;
		} else {
			try {

				// The header values come from MapInputStream, not from this file. The file is only
				// opened here to check those values against its own segment headers.
				RAFile = new RandomAccessFile(AbstractFile, "r");

				int HeaderLen = 0;

				// читаем заголовок с контрольными полями
				seek = 0;


				// файл с неизвестной сигнатурой пропускается
				if(MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]) != LayerFileSignature) {
					result = 2;
				}
				if(seek >= LayerFileHeaderMsk.length) seek = 0;

				// файл неизвестной версии пропускается
				if(MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]) > LayerFileFormatVersion &&
					   result == 0) {
					result = 3;
				}
				if(seek >= LayerFileHeaderMsk.length) seek = 0;

				if(MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]) != FileKey &&
						result == 0) {
					result = 4;
				}
				if(seek >= LayerFileHeaderMsk.length) seek = 0;

				if(MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]) != FileTag &&
						result == 0) {
					result = 5;
				}
				if(seek >= LayerFileHeaderMsk.length) seek = 0;

				HeaderLen = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
				if(HeaderLen < 68 && result == 0) {
					result = 6;
				}
				if(seek >= LayerFileHeaderMsk.length) seek = 0;

				if(Number != MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]) && result == 0) {
					result = 7;
				}
				if(seek >= LayerFileHeaderMsk.length) seek = 0;

				if(result == 0) {
					int MapDicNumber = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;

					// Each dictionary adds three header ints, so two dictionaries need at least 68
					// + 2*3*4 = 92 bytes in both the file and the declared header.
					if(FileSize < 68 + MapDicNumber*3*4 && result == 0) {
						result = 8;
					}
					if(HeaderLen < 68 + MapDicNumber*3*4 && result == 0) {
						result = 9;
					}

					if(result == 0 && MapDicNumber > 0) {
						Dictionaries = new Dictionary[MapDicNumber];

						M_SegOffsets = new int[MapDicNumber];
						M_DataOffsets = new int[MapDicNumber];
						M_DataLens = new int[MapDicNumber];
					}
				}

				if(result == 0) {
					// прочитали основные параметры
					// теперь читаем смещения сегментов данных

					// сегмент геометрии
					G_SegOffset = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < G_SegOffset && result == 0) {
						result = 10;
					}
					G_CellTableOffset = G_SegOffset + MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < G_CellTableOffset && result == 0) {
						result = 11;
					}
					G_DataOffset = G_CellTableOffset + MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < G_DataOffset && result == 0) {
						result = 12;
					}
					G_DataLen = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < G_DataOffset + G_DataLen && result == 0) {
						result = 13;
					}

					// сегмент приоритетов меток
					P_SegOffset = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < P_SegOffset && result == 0) {
						result = 14;
					}
					P_DataOffset = P_SegOffset + MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < P_DataOffset && result == 0) {
						result = 15;
					}
					P_DataLen = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < P_DataOffset + P_DataLen && result == 0) {
						result = 16;
					}

					// сегмент данных
					D_SegOffset = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < D_SegOffset && result == 0) {
						result = 17;
					}
					D_DataOffset = D_SegOffset + MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < D_DataOffset && result == 0) {
						result = 18;
					}
					D_DataLen = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
					if(FileSize < D_DataOffset + D_DataLen && result == 0) {
						result = 19;
					}

					// сегменты таблиц соответствия
					for(i = 0; i < Dictionaries.length; i++) {
						M_SegOffsets[i] = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
						if(seek >= LayerFileHeaderMsk.length) seek = 0;
						if(FileSize < M_SegOffsets[i] && result == 0) {
							result = 20;
						}
						M_DataOffsets[i] = M_SegOffsets[i] + MapHelper.ReadMaskedInt(MapInputStream,
								LayerFileHeaderMsk[seek++]);
						if(seek >= LayerFileHeaderMsk.length) seek = 0;
						if(FileSize < M_DataOffsets[i] && result == 0) {
							result = 21;
						}
						M_DataLens[i] = MapHelper.ReadMaskedInt(MapInputStream, LayerFileHeaderMsk[seek++]);
						if(seek >= LayerFileHeaderMsk.length) seek = 0;
						if(FileSize < M_DataOffsets[i]+M_DataLens[i] && result == 0) {
							result = 22;
						}
					}

					// Only when every map-header check has passed are the segment headers inside
					// the layer file read and compared.
					if(result == 0) {
						// проверяем соответсвие сегментов находящихся в файле слоя и прочитали из основного файла карты
						// геометрия
						RAFile.seek(G_SegOffset);
						GeoType = ShapeType.fromInt(MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[0]));
						// Each segment header starts its mask sequence again at index 0, so the
						// next read uses index 1, or 0 if the mask array has a single entry.
						if(1 >= LayerFileHeaderMsk.length) seek = 0;
						else                                 seek = 1;
						AllCellsCount = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
						if(seek >= LayerFileHeaderMsk.length) seek = 0;
						UsedCellsCount = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
						if(seek >= LayerFileHeaderMsk.length) seek = 0;

						// приоритеты
						PrioritiesCount = 0;
						// A priority segment exists only when its header has a nonzero length,
						// i.e. when the data starts after the segment start; otherwise
						// PrioritiesCount stays 0.
						if(P_SegOffset < P_DataOffset) {
							RAFile.seek(P_SegOffset);
							PrioritiesCount = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[0]);
							if(seek >= LayerFileHeaderMsk.length) seek = 0;
							else                                 seek = 1;
							// Each priority is a 2-byte short, so 10 priorities must occupy
							// exactly 20 bytes.
							if(PrioritiesCount*2 != P_DataLen && result == 0) {
								result = 23;
							}
						}

						// данные
						RAFile.seek(D_SegOffset);
						Type = LayerType.fromInt(MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[0]));
						if(1 >= LayerFileHeaderMsk.length) seek = 0;
						else                                 seek = 1;
						Flags = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
						if(seek >= LayerFileHeaderMsk.length) seek = 0;
						RecordsCount = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
						if(seek >= LayerFileHeaderMsk.length) seek = 0;
						RecordLength = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
						if(seek >= LayerFileHeaderMsk.length) seek = 0;
						FieldsCount = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
						if(seek >= LayerFileHeaderMsk.length) seek = 0;
						// Masking with 0x03 keeps the index within the four entries of
						// LayerFileDataMsk.
						DtMskIdx = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]) & 0x03;
						if(seek >= LayerFileHeaderMsk.length) seek = 0;

						if(FieldsCount > 0) {
							FieldsLengths = new int[FieldsCount];
							for(i = 0; i < FieldsCount; i++) {
								FieldsLengths[i] = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
								if(seek >= LayerFileHeaderMsk.length) seek = 0;
							}
						}

						// таблицы соответствия
						if(Dictionaries.length > 0) {
							M_FieldIndexes = new int[Dictionaries.length];
							M_KeyCounts = new int[Dictionaries.length];
							M_StringKeyLengths = new int[Dictionaries.length];

							for(i = 0; i < Dictionaries.length; i++) {
								RAFile.seek(M_SegOffsets[i]);
								M_FieldIndexes[i] = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[0]);
								if(1 >= LayerFileHeaderMsk.length) seek = 0;
								else                                 seek = 1;
								// A dictionary must name an existing record field: with 3 fields,
								// only indexes 0 to 2 are accepted.
								if(M_FieldIndexes[i] >= FieldsCount && result == 0) {
									result = 24;
								}
								M_KeyCounts[i] = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
								if(seek >= LayerFileHeaderMsk.length) seek = 0;
								M_StringKeyLengths[i] = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
								if(seek >= LayerFileHeaderMsk.length) seek = 0;
								// The data length stored in the dictionary's own header must equal
								// the length the map header gave for it.
								if(MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]) != M_DataLens[i] && result == 0) {
									result = 25;
								}
							}
						}
					}
				}

				// The file is closed after validation, and RAFile is cleared below whether or not
				// an exception occurred; Open opens it again.
				RAFile.close();
			} catch (Exception e) {
				Log.d(LTAG, "Exception", e);
				e.printStackTrace();

				if(RAFile != null) {
					try {
						RAFile.close();
					} catch (IOException e2) {
						Log.d(LTAG, "IOException", e2);
						e2.printStackTrace();
					}
				}
				result = 1999;
			}
			RAFile = null;
		}

		// On any failure the per-dictionary and per-field arrays are dropped. GeoType, Type and
		// the offsets keep whatever was read before the failure.
		if (result != 0) {
			Dictionaries = null;

			M_SegOffsets = null;
			M_DataOffsets = null;
			M_DataLens = null;

			FieldsLengths = null;
			M_FieldIndexes = null;
			M_KeyCounts = null;
			M_StringKeyLengths = null;

			Data = null;
		}

		return result;
	}

	/**
	 * Возвращает код ошибки при открытии/закрытии слоя.
	 * @return код ошибки.
	 */
	public int getError()    { return ErrorCode;  }

	/**
	 * Возвращает статус того, что слой открыт.
	 * @return {@code true} если слой открыт.
	 */
	public boolean IsOpened() { return (ErrorCode == 0 && isopen == true); }

	/**
	 * Возвращает статус того, что слой используется, как слой с изобатами.
	 * @return {@code true} если слой изобатный.
	 */
	public boolean IsIsobathLayer() { return ( (Flags & LayerIsobathFlag) != 0 ); }

	/**
	 * Возвращает статус того, что слой используется, как слой подсветки опасности.
	 * @return {@code true} если слой для подсветки опасности.
	 */
	public boolean IsDangerLayer() { return ( (Flags & LayerDangerFlag) != 0 ); }
	public boolean IsBuildingDangerState() {
		return this.buildingdangerstate;
	}

	/**
	 * Открывает слой/файл карты для использования
	 * @return  0 удачное открытие или код ошибки
	 */
	public int Open() {
		// Result codes: 101 for a short data read, 110 plus the index for a dictionary that fails
		// to open, 1998 for an exception. A failure is stored as ErrorCode 1000 plus the code, so
		// later calls return that instead of retrying.
		int res = 0;
		int i;

		if(isopen == true) {
			// если слой уже открыт, то возвращаем 0
			return 0;
		}
		if(ErrorCode != 0) {
			// защита от попытки открыть неправильный слой
			return ErrorCode;
		}

		try {
			RAFile = new RandomAccessFile(AbstractFile, "r");

			// читаем таблицу смещений на ячейки
			if(AllCellsCount > 0) {
				// Offsets are read consecutively, cycling through LayerFileHeaderMsk from index 0.
				RAFile.seek(G_CellTableOffset);
				CellsOffsets = new int[AllCellsCount];
				int seek = 0;
				for(i = 0; i < AllCellsCount; i++) {
					CellsOffsets[i] = MapHelper.ReadMaskedInt(RAFile, LayerFileHeaderMsk[seek++]);
					if(seek >= LayerFileHeaderMsk.length) seek = 0;
				}
			}
			// читаем данные
			if(D_DataLen > 0) {
				RAFile.seek(D_DataOffset);
				Data = new byte[D_DataLen];

				// данные читаются с наложением маски
				if(MapHelper.ReadMaskedBytes(RAFile, Data, LayerFileDataMsk[DtMskIdx]) != D_DataLen) {
					res = 101;
				}
			}
			// читаем приоритеты меток
			if(PrioritiesCount > 0) {
				RAFile.seek(P_DataOffset);

				// The capacity is sized so that PrioritiesCount entries stay under the 0.75 load
				// factor without rehashing: 30 priorities give 30*4/3+2 = 42.
				Priorities = new HashMap<Short, Short>(PrioritiesCount * 4/3 + 2, 0.75f);

				for(i = 0; i < PrioritiesCount; i++) {
					// Masks cycle through LayerFileDataMsk by entry index. The value stored is the
					// entry's position in the list, which getLabelPriority returns.
					short key = MapHelper.ReadMaskedShort(RAFile, LayerFileDataMsk[i&3]);
					Priorities.put(key, (short)i);
				}
			}
			// открываем связанные таблицы соответствия
			for(i = 0; i < Dictionaries.length; i++) {
				// Each dictionary reads its data from the shared RAFile at its own offset, so the
				// seek must come before Open.
				Dictionaries[i]  = new Dictionary(M_FieldIndexes[i],
						M_KeyCounts[i],
						M_StringKeyLengths[i],
						LayerFileDataMsk);
				RAFile.seek(M_DataOffsets[i]);
				if(Dictionaries[i].Open(RAFile) != 0) {
					res = 110 + i;
					Dictionaries[i] = null;
				}
			}
			if(IsDangerLayer()) {
				// Sized at RecordsCount/4+1 bytes: 10 records give 3 bytes, room for 12 two-bit
				// slots.
				DangerState = new byte[RecordsCount / 4 + 1];
				DangerStateBuild = new byte[(RecordsCount / 4) + 1];
				// Start clears the build buffer and End swaps it in, so a fresh danger layer
				// starts with both buffers zeroed and flag 0.
				StartDangerStateBuild();
				EndDangerStateBuild();
			}

			// On success the file stays open and becomes the handle that PositionFileOnCellData
			// seeks and returns.
			if ( res != 0 ) {
				RAFile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(RAFile != null) {
				try {
					RAFile.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			res = 1998;
		}

		// если возникла ошибка res != 0
		if(res != 0) ErrorCode = 1000 + res;

		// если нет ошибок
		if(res == 0) {
			isopen = true;
			return 0;
		}

		// A failed Open frees everything it allocated and leaves the layer closed.
		CellsOffsets = null;
		Data = null;
		Priorities = null;
		for(i = 0; i < Dictionaries.length; i++) {
			if(Dictionaries[i] != null) {
				Dictionaries[i].Close();
			}
			Dictionaries[i] = null;
		}
		isopen = false;
		RAFile = null;
		DangerState = null;
		DangerStateBuild = null;

		return res;
	}

	/** Закрывает слой/файл карты */
	public void Close() {
		// Closing a layer that is not open does nothing.
		if(isopen != true) {
			return;
		}

		Priorities = null;
		CellsOffsets = null;
		Data = null;
		for(int i = 0; i < Dictionaries.length; i++) {
			Dictionaries[i].Close();
			Dictionaries[i] = null;
		}
		try {
			// The handle returned earlier by PositionFileOnCellData is this same file and becomes
			// unusable after this.
			RAFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		RAFile = null;
		DangerState = null;
		DangerStateBuild = null;
		isopen = false;
	}

	/**
	 * Позиционируем Файл на данные ячейки
	 * @param CellNumber - номер ячейки
	 * @return null или файл, спозиционированный на данных ячейки
	 */
	public RandomAccessFile PositionFileOnCellData(int CellNumber) {
		try {
			// A negative table entry yields null instead of a seek. The returned file is the
			// layer's own handle, so each call moves the position seen by every holder of it.
			if(CellsOffsets[CellNumber] < 0) return null;
			RAFile.seek(CellsOffsets[CellNumber]);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return RAFile;
	}

	/**
	 * Возвращает приоритет метки.
	 * @param type Целочисленное представление типа метки.
	 * @param subtype Целочисленное представление подтипа метки.
	 * @return приоритет метки, 0 - метка без приоритета (максимальный приоритет), 32767 - метка отсутствует в списке приоритетных меток
	 */
	public short getLabelPriority(int type, int subtype) {
		// Layers of any type other than Type3 report priority 0, the highest priority, for every
		// label.
		if(Type != LayerType.Type3) {
			return 0; // слой не является слоем меток
		}

		// The key packs the type into the high byte and the subtype into the low byte: type 5 with
		// subtype 3 gives 0x0503.
		// A layer without a priority segment has no table: every label is then unlisted.
		Short obj = (Priorities == null) ? null : Priorities.get((short)((type << 8) & 0xFF00 | (subtype & 0x00FF) ));

		// 32767 is the largest short, so an unlisted label ranks after every listed one.
		if(obj == null)
			return ((short)32767);
		else
			return obj;
	}

	/**
	 * Возвращает текст метки из таблицы соответствия.
	 * @param labelnumber Номер данных метки
	 * @return Строковое значение метки
	 */
	public String getRecordLabel(int labelnumber) {
		if(Type != LayerType.Type3) {
			return null;
		}

		// Records are RecordLength bytes apiece in Data. The label is the third field, after the
		// widths of fields 0 and 1, and its value is looked up in dictionary 1.
		int labeloffset = labelnumber * RecordLength +
				FieldsLengths[0] + FieldsLengths[1];

		int labelhash = getData(labeloffset, FieldsLengths[2]);

		return Dictionaries[1].getValue(labelhash);
	}

	/**
	 * Возвращает тип подписи/знака.
	 * @param recordnumber Номер данных подписи/знака.
	 * @return Целочисленное представление типа подписи/знака.
	 */
	public int getRecordType(int recordnumber) {
		if(Type == LayerType.Type2)
			return 0;

		// Only the first byte of field 0 is returned, read as unsigned 0..255, whatever width the
		// field has.
		return Data[recordnumber * RecordLength] & 0xff;
	}

	/**
	 * Возвращает подтип знака.
	 * @param recordnumber Номер данных знака.
	 * @return Целочисленное представление подтипа знака.
	 */
	public int getRecordSubType(int recordnumber) {
		if(Type != LayerType.Type3)
			return 0;

		// The first byte of field 1, which starts FieldsLengths[0] bytes into the record.
		return Data[recordnumber * RecordLength + FieldsLengths[0]] & 0xff;
	}

	/**
	 * Возвращает строку, представляющую тип записи по соответствию на основе хеша подписи (номера записи).
	 * @param recordnumber Номер данных подписи/знака.
	 */
	public String getRecordTypeName(int recordnumber) {
		int recordoffset;
		int typefieldlength;
		int typehash;

		switch(Type) {
			case Type0:
			case Type1:
			case Type3:
			case Type4:
				typefieldlength = FieldsLengths[0];

				// Field 0 starts the record; its value, up to 4 bytes wide, is resolved through
				// dictionary 0.
				recordoffset = recordnumber * RecordLength;
				typehash = getData(recordoffset, typefieldlength);
				return Dictionaries[0].getValue(typehash);
			case Type2:
			default:
				break;
		}

		return null;
	}

	/**
	 * Возвращает строку, представляющую значение записи по соответствию на основе хеша подписи (номера записи).
	 * @param recordnumber Номер данных подписи/знака.
	 */
	public String getRecordName(int recordnumber) {
		int recordoffset;
		int fieldsshift;
		int datafield;
		int lastfield;
		int namehash;

		// Each case selects which field holds the name (lastfield) and which dictionary resolves
		// it (datafield). For Type3 that is field 2, at record start plus widths 0 and 1, resolved
		// through dictionary 1.
		switch(Type) {
			case Type0:
				return null;
			case Type1:
			case Type4:
				fieldsshift = 0;
				datafield = 1;
				lastfield = 1;
				break;
			case Type3:
				fieldsshift = 0;
				datafield = 1;
				lastfield = 2;
				break;
			case Type2:
				fieldsshift = 0;
				datafield = 0;
				lastfield = 0;
				break;
			default:
				return null;
		}

		recordoffset = recordnumber * RecordLength;

		for(int i = fieldsshift; i < lastfield; i++)
			recordoffset += FieldsLengths[i];

		namehash = getData(recordoffset, FieldsLengths[lastfield]);

		return Dictionaries[datafield].getValue(namehash);
	}

	/**
	 * Возвращает строковое значение указанного поля подписи.
	 * @param recordnumber Номер данных подписи/знака
	 * @param fieldnumber Номер поля подписи
	 */
	public String getRecordDirField(int recordnumber, int fieldnumber) {
		int recordoffset;
		int dirhash;

		switch(Type) {
			case Type1:
			case Type0:
			case Type2:
			case Type3:
				return null;
			case Type4:
				// For Type4, field n is found by summing the widths of fields 0..n-1 and is
				// resolved through dictionary n, so dictionaries line up with fields by index.
				recordoffset = recordnumber * RecordLength;

				for(int i = 0; i < fieldnumber; i++)
					recordoffset += FieldsLengths[i];

				dirhash = getData(recordoffset, FieldsLengths[fieldnumber]);
				return Dictionaries[fieldnumber].getValue(dirhash);
			default:
				return null;
		}
	}

	/** Начинает пересчет состояния слоя в поисках опасности. */
	public void StartDangerStateBuild() {
		// Does nothing on a layer without danger buffers, i.e. one that is not a danger layer or
		// is not open.
		if(DangerStateBuild != null) {
			synchronized (DangerSync)
			{
				this.buildingdangerstate = true;
				// The swap in EndDangerStateBuild leaves the previous published state in this
				// buffer, so it must be cleared before setDangerState raises values in it.
				for(int i = 0; i < DangerStateBuild.length; i++)
					DangerStateBuild[i] = 0;
				this.DangerStateFlagBuild = 0;
			}
		}
	}

	/** Заканчивает пересчет состояния слоя в поисках опасности. */
	public void EndDangerStateBuild() {
		if(DangerStateBuild != null) {
			synchronized (DangerSync)
			{
				// Swapping under the lock lets getDangerState readers see only a completed build,
				// never one half-filled.
				byte[] tobj = DangerStateBuild;
				DangerStateBuild = DangerState;
				DangerState = tobj;
				this.DangerStateFlag = DangerStateFlagBuild;
				this.buildingdangerstate = false;
			}
		}
	}

	/** Возвращает флаг опасности. */
	public int getDangerState() {
		synchronized (DangerSync)
		{
			return (this.DangerStateFlag);
		}
	}

	/**
	 * Возвращает опасность ячейки.
	 * @param cellnumber Номер ячейки
	 */
	public int getDangerState(int cellnumber) {
		synchronized (DangerSync)
		{
			// Cell 6 sits in byte 6/4 = 1 at bit shift (6%4)*2 = 4, so the result is bits 4-5 of
			// that byte, in 0..3.
			int ds = DangerState[cellnumber/4];
			ds = (ds >> ((cellnumber%4)*2)) & 0x03;

			return ds;
		}
	}

	/**
	 * Переопределяет значение опасности ячейки.
	 * @param cellnumber Номер ячейки
	 * @param dangerstate Состояние опасности ячейки
	 */
	public void setDangerState(int cellnumber, int dangerstate) {
		synchronized (DangerSync) {
			// A cell's value only rises during a build: setting 2 on a cell holding 3 keeps 3.
			// Only the low two bits of dangerstate are stored.
			int ds = (DangerStateBuild[cellnumber / 4] >> ((cellnumber % 4) * 2)) & 0x03;
			if (ds < dangerstate) {
				DangerStateBuild[cellnumber / 4] &= ~(0x03 << ((cellnumber % 4) * 2));
				DangerStateBuild[cellnumber / 4] |= (dangerstate & 0x03) << ((cellnumber % 4) * 2);
			}

			// The layer-wide flag is the highest value set during the build, unmasked.
			if (this.DangerStateFlagBuild < dangerstate)
				this.DangerStateFlagBuild = dangerstate;
		}
	}

	/**
	 * Возвращает значение поля/метки по ее смещению и длине.
	 * @param offset Позиция поля/метки в массиве.
	 * @param len Длина поля/метки.
	 * @return Целочисленное представление поля/метки.
	 */
	private int getData(int offset, int len) {
		// Fields are big-endian: bytes 0x01 0x02 with len 2 give 0x0102 = 258. A 4-byte field can
		// come out negative, and lengths outside 1..4 return 0.
		int result = 0;

		switch(len) {
			case 1: result = Data[offset] & 0xff; break;
			case 2:
				result = (((Data[offset] & 0xff) << 8) |
						((Data[offset + 1] & 0xff)) ) & 0xffff;
				break;
			case 3:
				result = (((Data[offset] & 0xff) << 16) |
						((Data[offset + 1] & 0xff) << 8) |
						((Data[offset + 2] & 0xff)) ) & 0xffffff;
				break;
			case 4:
				result = ((((Data[offset] & 0xff) << 24) |
						((Data[offset + 1] & 0xff) << 16) |
						((Data[offset + 2] & 0xff) << 8) |
						((Data[offset + 3] & 0xff)) ));
				break;
		}

		return(result);
	}
}
