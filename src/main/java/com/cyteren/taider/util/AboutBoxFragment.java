/*
 * Builds the about dialog's view from four texts kept in static fields. When those fields are
 * empty, it reads the texts from the fragment's arguments instead. Create it through newInstance
 * so that both sources are filled.
 */
package com.cyteren.taider.util;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyteren.taider.R;

/**
 * Dialog that shows a title, version, legal text and HTML info. Its content comes from static
 * fields that newInstance sets, and from its arguments where the system recreated it in a new
 * process.
 */
public class AboutBoxFragment extends DialogFragment
{
    private static String title;
    private static String version;
    private static String legal;
    private static String info;
    private static final String TEXTS_KEY = "TEXTS";
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.about, container, false);
		// Static fields outlive the instance but not the process. In a new process they are null,
		// so all four texts are reloaded from the arguments. Only info is tested, and a null title
		// still hides the title bar.
		if (info == null) {
			String[] texts = getArguments().getStringArray(TEXTS_KEY);
			title = texts[0]; version = texts[1]; legal = texts[2]; info = texts[3];
		}
		
		final Dialog dlg = getDialog();
        dlg.setCancelable(true);
        // The back key dismisses the dialog, but a tap outside it does not.
        dlg.setCanceledOnTouchOutside(false);
        if (title == null)
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        else
            dlg.setTitle(title);

        TextView txtview = (TextView)view.findViewById(R.id.version_text);
        txtview.setText(version);
        
        txtview = (TextView)view.findViewById(R.id.legal_text);
        txtview.setText(legal);
        
        txtview = (TextView)view.findViewById(R.id.info_text);
        // Info is parsed as HTML, and the movement method makes its links respond to taps.
        txtview.setText(Html.fromHtml(info));
        txtview.setMovementMethod(LinkMovementMethod.getInstance());
        txtview.setLinkTextColor(Color.BLUE);
        
		return view;
	}

	public static AboutBoxFragment newInstance(String title, String version, String legal, String info)
	{
	    // Every instance shares these statics, so a later call replaces the texts that any live
	    // about dialog uses when it next creates its view.
	    AboutBoxFragment.title = title;
	    AboutBoxFragment.version = version;
	    AboutBoxFragment.legal = legal;
	    AboutBoxFragment.info = info;
		AboutBoxFragment id = new AboutBoxFragment();
		id.setCancelable(true);
		Bundle args = new Bundle();
		// The order must match the indices read back in onCreateView: title, version, legal, info.
		args.putStringArray(TEXTS_KEY, new String[]{title, version, legal, info});
		id.setArguments(args);
		return id;
	}
}
