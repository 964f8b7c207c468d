/*
 * Turns touch input into map actions through Map: control taps, single and double taps, long
 * presses, one-finger panning, and two-finger zoom with rotation. update() reads the input's touch
 * events and updates gesture fields that persist between calls, then applies any pending pan and
 * zoom/rotate, sets both intervals to zero while a gesture is active, and runs a small start-up
 * state machine on its own timer. present() renders on its timer, on a forced render, on its own
 * one-shot flag or when Map.isValid is false, but not while Map reports buying or an info update.
 * Both methods need the game object to be an Android Context, and ProcessStarting needs it to be
 * an Activity.
 */
package com.cyteren.taider;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.cyteren.gamefrmwrk.Game;
import com.cyteren.gamefrmwrk.Input;
import com.cyteren.gamefrmwrk.Screen;
import com.cyteren.taider.map.Calculations;
import com.cyteren.taider.map.Map;

import java.util.List;

public class RenderMapScreen extends Screen {

	private static final String LTAG = RenderMapScreen.class.getSimpleName();

	/**
	 * Pixels a finger may drift on either axis from its touch-down point before a tap becomes a
	 * pan. For example, down at (100,100) and moved to (106,100) gives |6| > 5, so panning starts.
	 */
	private static final int MINIMUM_DRAG_DISTANCE = 5;
	private static final float StandardUpdateInterval = 0.10f; // (0.10f - 10 раз в секунду)
	private static final float StandardPresentInterval = 0.20f; // (0.20f - 5 кадров в секунду)

	private static final int StateStarting = 0;
	private static final int StateRunning = 1;

	/**
	 * Two-finger gesture points, with -1 meaning not captured. Start1X < 0 means the second
	 * finger's start point and StartLen still have to be captured.
	 */
	int Start0X = -1;
	int Start0Y = -1;
	int Start1X = -1;
	int Start1Y = -1;
	int End0X = -1;
	int End0Y = -1;
	int End1X = -1;
	int End1Y = -1;
	/**
	 * Pointer ids of the two fingers. Idx0 is the pointer whose move event first started the
	 * two-finger gesture.
	 */
	int Idx0 = 0;
	int Idx1 = 0;
	int ClickDownX0 = 0;
	int ClickDownY0 = 0;
	/**
	 * One-finger pan: the pointer id, the point already applied (X0/Y0) and the latest point
	 * (X1/Y1).
	 */
	int DragmoveIdx = -1;
	int DragmoveX0 = 0;
	int DragmoveY0 = 0;
	int DragmoveX1 = 0;
	int DragmoveY1 = 0;
	int ClickX;
	int ClickY;
	float StartLen;
	float RotateAngle = 0;
	boolean QuickMode = false;

	private boolean OwnForceRender = false;

	boolean DragActive = false;
	boolean DragMoveActive = false;
	boolean ProcessDrag = false;
	boolean ProcessDragMove = false;
	boolean skipevents = false;
	/**
	 * Long.MAX_VALUE marks "nothing pending". Current time minus it is negative, so the
	 * single-click timeout in update() cannot fire.
	 */
	long LastTouchDownTime = Long.MAX_VALUE;
	long LastClickTime = Long.MAX_VALUE;
	/**
	 * Holds 0 or 1 here: 1 means one tap is waiting either for a second tap or for its timeout.
	 */
	int ClicksCount = 0;
	boolean ClickingMode = false;

	/**
	 * Starts in StateStarting with the standard slow update and render intervals.
	 */
	public RenderMapScreen(Game game) {
		super(game);
		UpdateInterval = StandardUpdateInterval;
		PresentInterval = StandardPresentInterval;
		Map.Invalidate();

		setState(StateStarting);
	}

	@Override
	public void update(float deltaTime, boolean forceUpdate) {
		CurrentDeltaTime = deltaTime;

		Resources resources = ((Context) game).getResources();

		List<Input.TouchEvent> touchEvents = game.getCurrentInput().getTouchEvents();
		game.getCurrentInput().getKeyEvents();

		if (forceUpdate) {
			Map.Invalidate();
		}

		// A lone tap turns into a single click only after long_press_min_time_ms passes without a
		// second tap. A second tap released inside that window becomes a double click instead.
		long botm = System.currentTimeMillis();
		if (ClicksCount == 1 && (botm - LastClickTime) > resources.getInteger(R.integer.long_press_min_time_ms)) {
			Map.ExecuteClick(ClickX, ClickY);
			ClicksCount = 0;
			LastClickTime = Long.MAX_VALUE;
		}

		int len = touchEvents.size();
		for (int i = 0; i < len; i++) {
			Input.TouchEvent event = touchEvents.get(i);

			// нажатие
			if (event.type == 0) {
				// While Map.InfoRendered is set, any press only dismisses it. skipevents then
				// suppresses moves until the next release, and that release itself is dropped.
				if (Map.InfoRendered) {
					Map.ExecuteClick(-1, -1);
					ClicksCount = 0;
					LastClickTime = Long.MAX_VALUE;
					skipevents = true;
				} else {
					// touchcount 0 on a press means no finger was down yet, so the time and place
					// are recorded for tap classification. A press while another finger is down
					// cancels tap detection and any pending click.
					if (event.touchcount == 0) {
						LastTouchDownTime = event.timestamp;
						ClickDownX0 = event.x;
						ClickDownY0 = event.y;
						ClickingMode = true;
					} else {
						ClicksCount = 0;
						LastClickTime = Long.MAX_VALUE;

						LastTouchDownTime = Long.MAX_VALUE;
						ClickingMode = false;
					}
				}
			}

			// отпускание
			if (event.type == 1) {
				if (skipevents) {
					skipevents = false;
					continue;
				}

				if (event.touchcount == 1) {
					// Order matters for the last finger's release: a hit control (nonzero index)
					// wins, then a long press, then the first tap of a possible pair, otherwise a
					// double click at the first tap's point.
					if (ClickingMode) {
						int ControlIdx = Map.TouchedControl(event.x, event.y);

						if (ControlIdx != 0) {
							Map.ExecuteControl(ControlIdx);
						} else if ((event.timestamp - LastTouchDownTime) > resources.getInteger(R.integer.long_press_min_time_ms)) {
							Map.ExecutePress(event.x, event.y);
						} else if (ClicksCount == 0) {
							ClicksCount++;
							LastClickTime = event.timestamp;
							ClickX = event.x;
							ClickY = event.y;
						} else {
							ClicksCount = 0;
							LastClickTime = Long.MAX_VALUE;

							Map.ExecuteDblClick(ClickX, ClickY);
						}
					}
					ClickingMode = false;

					// Ending a pan records the final point and sets ProcessDragMove, so the
					// remaining distance is still applied after the loop.
					if (DragMoveActive && DragmoveIdx == event.pointer) {
						DragmoveX1 = event.x;
						DragmoveY1 = event.y;
						ProcessDragMove = true & DragMoveActive;

						DragMoveActive = false;
					}
				}

				// When one of two fingers lifts, its final point goes into whichever End slot
				// matches its pointer id. ProcessDrag is set so the last zoom/rotate step still
				// runs below.
				if (event.touchcount == 2) {
					ClickingMode = false;
					if (DragActive) {
						if (Idx0 == event.pointer) {
							End0X = event.x;
							End0Y = event.y;
						} else {
							End1X = event.x;
							End1Y = event.y;
						}

						ProcessDrag = true & DragActive;

						DragActive = false;
					}

					DragActive = false;
					DragMoveActive = false;
				}

				if (event.touchcount == 1) {
					if (ProcessDrag) {
						if (Idx0 == event.pointer) {
							End0X = event.x;
							End0Y = event.y;
						} else {
							End1X = event.x;
							End1Y = event.y;
						}
					}

					DragActive = false;
					DragMoveActive = false;
				}
			}

			// перетаскивание
			if (event.type == 2) {
				if (skipevents) {
					continue;
				}

				if (event.touchcount == 1) {
					if (ClickingMode) {
						// The pan starts from the touch-down point rather than the current one, so
						// the first few pixels of movement are not lost.
						if (Math.abs(event.x - ClickDownX0) > MINIMUM_DRAG_DISTANCE || Math.abs(event.y - ClickDownY0) > MINIMUM_DRAG_DISTANCE) {
							ClicksCount = 0;
							LastClickTime = Long.MAX_VALUE;

							DragmoveIdx = event.pointer;

							DragmoveX0 = ClickDownX0;
							DragmoveY0 = ClickDownY0;

							ClickingMode = false;

							DragMoveActive = true;

							DragmoveX1 = event.x;
							DragmoveY1 = event.y;
						}
					} else {
						// один палец - двигаем
						if (!DragMoveActive) {
							// Reached when a single finger moves outside tap mode, for example
							// after one of two fingers lifted; the pan then starts at the current
							// point.
							DragmoveIdx = event.pointer;

							DragmoveX0 = event.x;
							DragmoveY0 = event.y;

							DragMoveActive = true;
						}

						if (DragMoveActive) {
							DragmoveX1 = event.x;
							DragmoveY1 = event.y;
						}
					}
				}

				if (event.touchcount != 2) {
					continue;
				}

				// два пальца - вращаем и меняем масштаб
				if (!DragActive) {
					Start1X = -1;
					Idx0 = event.pointer;

					Start0X = event.x;
					Start0Y = event.y;

					End0X = event.x;
					End0Y = event.y;
					DragActive = true;
				} else if (Idx0 == event.pointer) {
					End0X = event.x;
					End0Y = event.y;
				} else {
					if (Start1X < 0) {
						Idx1 = event.pointer;
						Start1X = event.x;
						Start1Y = event.y;
						End1X = event.x;
						End1Y = event.y;
						StartLen = Calculations.VectorLength(Start1X - Start0X, Start1Y - Start0Y);
					} else {
						End1X = event.x;
						End1Y = event.y;
					}
				}
			}
		}

		// сами двигаем
		if (ProcessDragMove || (DragMoveActive && (Math.abs(DragmoveX1 - DragmoveX0) > 1.0 || Math.abs(DragmoveY1 - DragmoveY0) > 1.0))) {
			// Only the change since the last applied point is moved. For example, X0 = 100 and X1
			// = 130 pans by 30, then X0 becomes 130, so the next call applies only newer motion.
			Map.MoveByPixel(DragmoveX1 - DragmoveX0, DragmoveY1 - DragmoveY0);

			// ставим НАЧАЛО в конец
			DragmoveX0 = DragmoveX1;
			DragmoveY0 = DragmoveY1;

			ProcessDragMove = false;
		}

		// сами зумим и вращаем
		if ((DragActive || ProcessDrag) && Start0X >= 0 && Start1X >= 0) {
			// The angle is computed only when neither finger vector is zero-length.
			if ((Start1X - Start0X != 0 || Start1Y - Start0Y != 0) && (End1X - End0X != 0 || End1Y - End0Y != 0)) {
				RotateAngle = Calculations.VectorAngle((Start1X - Start0X), (Start1Y - Start0Y), (End1X - End0X), (End1Y - End0Y));
			}

			boolean flg1 = false;
			float CurrentLen = Calculations.VectorLength(End1X - End0X, End1Y - End0Y);
			if (CurrentLen != StartLen && StartLen > 0 && CurrentLen > 0) { // на всякий случай, не помешает убедицца, что тут точно не ноль
				// Zoom counts only if it changed by more than 1%, or on the final step. For
				// example, StartLen 200 and CurrentLen 210 give |1 - 0.952| = 0.048 > 0.01.
				if (Math.abs(1.0f - (StartLen / CurrentLen)) > 0.01f || ProcessDrag) {
					flg1 = true;
				}
			}

			// вот тут непонятно, есть ли смысл ловить такие минимальные повороты :(
			boolean flg = false;
			if (Math.abs(RotateAngle) > 1.0f || ProcessDrag) {
				flg = true;
			} else {
				flg = flg1;
			}

			if (flg) {
				// The scale is StartLen / CurrentLen, so spreading the fingers from 200 to 250
				// passes 0.8. Resetting the start points makes each step incremental: the next
				// move of the second finger captures a fresh start and StartLen.
				Map.ZoomAndRotate(StartLen / CurrentLen, RotateAngle);
				Start0X = End0X;
				Start0Y = End0Y;
				Start1X = -1;

				RotateAngle = 0;
				ProcessDrag = false;

				// т.е. начали процесс (двигаем пальцы), в итоге поменяли сами карту, т.е. Start1X мы поставили = -1,
				//  Start0X поставили = End0X, т.е. у нас один палец остался в прежр координатах.
				//  Теперь у нас "лишний" палец
				if (!DragActive) {
					// Once the gesture has ended, both start points are cleared so stale points
					// cannot trigger another zoom/rotate step.
					Start1X = -1;
					Start0X = -1;
				}
			}
		}

		if (!QuickMode && !DragMoveActive && !DragActive) {
			UpdateInterval = StandardUpdateInterval; // обычный режим реаг на нажатия
			PresentInterval = StandardPresentInterval; // обычный режим "рисования"
		} else {
			// во время перетаскивания обновляем и рисуем без задержек
			UpdateInterval = 0;
			PresentInterval = 0;
		}

		// Runs on every update call, outside the interval timer.
		Map.UpdateLocation(game.getCurrentInput());

		// The state machine runs only when the timer expires or an update is forced. The timer is
		// reset to the interval just chosen, which is 0 during gestures.
		TimeToNextUpdate -= deltaTime;
		if (TimeToNextUpdate < 0 || forceUpdate) {
			// переключаем в дефолтное значение
			TimeToNextUpdate = UpdateInterval;

			switch (CurrentState) {
				case StateStarting:
					ProcessStarting();
					break;
				case StateRunning:
					ProcessRunning();
					break;
				default:
					// An unknown state falls back to StateStarting.
					setState(StateStarting);
					break;
			}
		}
	}

	@Override
	public void present(float deltaTime, boolean forceRender) {
		TimeToNextPresent -= deltaTime;
		// OwnForceRender is a one-shot request that is cleared as soon as a render pass is taken.
		if (TimeToNextPresent < 0 || forceRender || OwnForceRender || !Map.isValid) {
			// "своё" события рендера только мы запускаем, ну и другие их тоже запускать могут :)
			OwnForceRender = false;
			// переключаем в дефолтное значение
			TimeToNextPresent = PresentInterval;

			// во время покупки или обновления информации карту не рисуем
			if (!Map.Buying() && !Map.UpdateInfoProcessing()) {
				Map.Render();
			}
		}
	}

	/**
	 * Substate 0 asks for one forced render and moves to 1, which then idles. Substate 99 finishes
	 * the hosting Activity.
	 */
	private void ProcessStarting() {
		if (CurrentState != StateStarting) {
			return;
		}

		switch (CurrentSubState) {
			case 0:
				// следующий
				OwnForceRender = true;
				CurrentSubState++;
				break;

			case 1:
				// ничего не делаем...
				break;

			case 99: // выкидываем
				((Activity) game).finish();
				break;
		}
	}

	private void ProcessRunning() {

	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
	}
}
