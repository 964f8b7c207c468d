/*
 * Form activity for editing six client text fields, using the edit_client layout. onCreate binds
 * the fields and fills them from the stored options. Pay writes all six fields back in one editor,
 * then returns RESULT_OK and closes.
 */
package com.cyteren.taider;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class editClient extends Activity {

	EditText us_payment_name;
	EditText us_payment_email;
	EditText us_payment_street;
	EditText us_payment_zip;
	EditText us_payment_city;
	EditText us_payment_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_client);

		// тут только поля ввода подцепим
		us_payment_name = (EditText) findViewById(R.id.us_payment_name);
		us_payment_email = (EditText) findViewById(R.id.us_payment_email);
		us_payment_street = (EditText) findViewById(R.id.us_payment_street);
		us_payment_zip = (EditText) findViewById(R.id.us_payment_zip);
		us_payment_city = (EditText) findViewById(R.id.us_payment_city);
		us_payment_phone = (EditText) findViewById(R.id.us_payment_phone);

		setupClientEdit();
	}

	/**
	 * All six values are written, including empty ones, so clearing a field stores "". commit()
	 * writes synchronously before the result is set and the activity finishes.
	 */
	public void Pay(View view) {
		SharedPreferences.Editor edt = Assets.getOptionsEditor();

		edt.putString("us_payment_name", us_payment_name.getText().toString());
		edt.putString("us_payment_email", us_payment_email.getText().toString());
		edt.putString("us_payment_street", us_payment_street.getText().toString());
		edt.putString("us_payment_zip", us_payment_zip.getText().toString());
		edt.putString("us_payment_city", us_payment_city.getText().toString());
		edt.putString("us_payment_phone", us_payment_phone.getText().toString());

		edt.commit();

		setResult(RESULT_OK);
		finish();
	}

	/**
	 * An empty stored value leaves that field as the layout defines it, rather than setting it to
	 * an empty string.
	 */
	private void setupClientEdit() {
		String np_value_string;

		np_value_string = Assets.getStringOption("us_payment_name", "");
		if (!np_value_string.equals("")) {
			us_payment_name.setText(np_value_string);
		}

		np_value_string = Assets.getStringOption("us_payment_email", "");
		if (!np_value_string.equals("")) {
			us_payment_email.setText(np_value_string);
		}

		np_value_string = Assets.getStringOption("us_payment_street", "");
		if (!np_value_string.equals("")) {
			us_payment_street.setText(np_value_string);
		}

		np_value_string = Assets.getStringOption("us_payment_zip", "");
		if (!np_value_string.equals("")) {
			us_payment_zip.setText(np_value_string);
		}

		np_value_string = Assets.getStringOption("us_payment_city", "");
		if (!np_value_string.equals("")) {
			us_payment_city.setText(np_value_string);
		}

		np_value_string = Assets.getStringOption("us_payment_phone", "");
		if (!np_value_string.equals("")) {
			us_payment_phone.setText(np_value_string);
		}
	}
}
