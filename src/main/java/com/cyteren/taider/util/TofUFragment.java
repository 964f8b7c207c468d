package com.cyteren.taider.util;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cyteren.taider.R;

public class TofUFragment  extends DialogFragment {

    /**
     * All state is static and shared by every instance. Each newInstance call resets the flags, so
     * only the most recent box's outcome can be read through isFinished and isAccepted. The texts
     * are also kept in the arguments, for a box that the system recreates in a new process.
     */
    private static String title = null;
    private static String prompt;
    private static String accept;
    private static String cancel;
    private static boolean accepted = false;
    private static boolean finished = false;
    private static final String TEXTS_KEY = "TEXTS";


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        View view = inflater.inflate(R.layout.tofu, container, false);
        if (prompt == null) {
            String[] texts = getArguments().getStringArray(TEXTS_KEY);
            title = texts[0]; prompt = texts[1]; accept = texts[2]; cancel = texts[3];
        }

        Dialog dl = getDialog();

        dl.setCancelable(true);
        dl.setCanceledOnTouchOutside(false);

        // requestWindowFeature only takes effect before the dialog's content view is set, which
        // happens after onCreateView returns.
        if(title==null)
            dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
        else
            dl.setTitle(title);

        //getting the reference of TextView
        TextView textView = (TextView) view.findViewById(R.id.licence_prompt);

        // sets the text that need to display
        textView.setText(Html.fromHtml(prompt));

        //make it clickable
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        textView.setLinkTextColor(Color.BLUE);  //sets the link text color

        Button but = (Button) view.findViewById(R.id.but_accept);
        but.setText(accept);

        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accepted = true;
                finished = true;
                dismiss();
            }
        });

        but = (Button) view.findViewById(R.id.but_cancel);
        but.setText(cancel);

        but.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining and a back-key cancel in onCancel leave the same state: finished is
                // true and accepted is false.
                accepted = false;
                finished = true;
                dismiss();
            }
        });


        return view;
    }

    public static TofUFragment newInstance(String titlestr, String promptstr, String acceptstr, String cancelstr) {
        title = titlestr;
        prompt = promptstr;
        accept = acceptstr;
        cancel = cancelstr;
        accepted = false;
        finished = false;
        TofUFragment fragment = new TofUFragment();
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putStringArray(TEXTS_KEY, new String[]{titlestr, promptstr, acceptstr, cancelstr});
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Here we override the standard handler for cancellation by user
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        accepted = false;
        finished = true;
        super.onCancel(dialog);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isAccepted() {
        return accepted;
    }
}
