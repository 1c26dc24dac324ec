/*
 * Dialog for reporting a problem with the current manga. The user picks an error type, writes a
 * comment of up to 200 characters and a country of up to 20, then sends. The click handler checks
 * type-specific rules, disables the button, and posts the fields from a background thread to the
 * endpoint under Sistema.source; the dialog is dismissed if the post returns without throwing. The
 * button is then re-enabled on the UI thread if the fragment is still attached. onStart sizes the
 * dialog to 90% of the screen height.
 */
package com.dalmevan.mangav3_lite.tests;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.jalnenor.BaseDialogFragment;
import com.jalnenor.MButton;
import com.jalnenor.MEditText;
import com.jalnenor.MHintSpinner;
import com.jalnenor.MHintTextView;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.R;
import com.dalmevan.mangav3_lite.frgComentarios;
import com.dalmevan.mangav3_lite.masters.BasicNameValuePair;
import com.dalmevan.mangav3_lite.masters.Sistema;

import java.util.ArrayList;

public class frgError extends BaseDialogFragment {

	public static frgError newInstance() {
		return new frgError();
	}

	/**
	 * Removes any dialog already shown under the tag frgError before showing this one, and adds
	 * the transaction to the back stack so Back closes it.
	 */
	public void showDialog(FragmentActivity c) {
		FragmentTransaction ft = c.getSupportFragmentManager().beginTransaction();
		Fragment prev = c.getSupportFragmentManager().findFragmentByTag("frgError");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		this.show(ft, "frgError");
	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (this.getDialog() != null) {
			// Keeps the soft keyboard hidden when the dialog opens.
			this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}

		View root = inflater.inflate(R.layout.iumenuerror, container, false);


		//Inicializo las variables del menu
		final MEditText txtComentario = (MEditText) root.findViewById(R.id.txt_iumenuerror_mensaje);
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(200);
		txtComentario.setFilters(FilterArray);

		final MHintTextView txtPais = (MHintTextView) root.findViewById(R.id.txt_iumenuerror_county);
		FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(20);
		txtPais.getEditText().setFilters(FilterArray);
		// The suffix shows how many characters are left; it starts at the full 20.
		txtPais.setSufixText(String.valueOf(20));

		txtPais.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Remaining count, e.g. typing a 5-letter country leaves 15.
				txtPais.setSufixText(String.valueOf(20 - s.length()));
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		final MHintSpinner cbType = (MHintSpinner) root.findViewById(R.id.cb_iumenuerror_tipo);


		ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.error_type, android.R.layout.simple_spinner_item);

		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbType.setAdapter(spinnerArrayAdapter);
		// The first adapter item, with square brackets removed, becomes the floating hint;
		// position 0 is treated as no selection when sending.
		cbType.setFloatHintText(spinnerArrayAdapter.getItem(0).toString().replace("[", "").replace("]", ""));


		final MButton btnEnviar = (MButton) root.findViewById(R.id.btn_iumenuerror_enviar);
		btnEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Validation by spinner position: 0 is refused; 1 needs a comment of at least 20
				// characters and a country of at least 2; 2, 3, 5 and 6 need the 20-character
				// comment. Any other position is sent without further checks.
				if (cbType.getSelectedItemPosition() == 0) {
					Sistema.showMessage(Html.fromHtml("Imposible"),
							Html.fromHtml("You must to select an error type first."));
				} else {

					if (cbType.getSelectedItemPosition() == 1) {
						if (txtComentario.getText().length() < 20) {
							Sistema.showMessage(Html.fromHtml("<p>Need more info"),
									Html.fromHtml("You selected a licensed problem. Please tell me what's the problem.</p>" +
											"<p>If this manga is licensed by a company in your country, please tell me the name and," +
											" if it's posible, their website.</p>" +
											"<p>If this manga is wrongly licensed, i will try to inform about it's state and unblock if noone has licensed in your country.</p>" +
											"<p>Manga World want to expand manga culture legally, so this errors will be the most important and this manga could be " +
											"blocked in your country in a 24~48h</p>"));
							return;
						} else if (txtPais.getText().length() < 2) {
							Sistema.showMessage(Html.fromHtml("Need a country"),
									Html.fromHtml("If it's a legal problem, i need to know at wich countries affect.\n" +
											"Please set your country and, if it applyed to others, add them on the comment box."));
							return;
						}
					}

					if (cbType.getSelectedItemPosition() == 2 ||
							cbType.getSelectedItemPosition() == 3 ||
							cbType.getSelectedItemPosition() == 5 ||
							cbType.getSelectedItemPosition() == 6) {
						if (!(txtComentario.getText().length() >= 20)) {
							Sistema.showMessage(Html.fromHtml("Need more info"),
									Html.fromHtml("Please, put on the comment box wich source/s give you the problem and all info that can you provide me to fix the problem."));
							return;
						}
					}
					// Disabled so repeated taps cannot start a second send while the thread runs.
					btnEnviar.setEnabled(false);
					(new Thread() {
						public void run() {
							super.run();
							try {
								ArrayList<BasicNameValuePair>  parametros = new ArrayList<BasicNameValuePair>();
								parametros.add(new BasicNameValuePair("app_code", "YOUR_APP_CODE"));

								// Sent as empty when the current user or its e-mail cannot be
								// read.
								String email = "";
								try {
									email = Application.getInstance().getCurrentUser().eMail;
								} catch (Exception ex) {
								}
								// codigo carries the spinner position, not the item text.
								parametros.add(new BasicNameValuePair("codigo", String.valueOf(cbType.getSelectedItemPosition())));
								parametros.add(new BasicNameValuePair("usuario", email));
								parametros.add(new BasicNameValuePair("mangaid", Application.getInstance().getMangaActual().ID.toString()));
								parametros.add(new BasicNameValuePair("comentario", txtComentario.getText().toString()));
								parametros.add(new BasicNameValuePair("pais", txtPais.getText().toString()));
								frgComentarios.postData(Sistema.source + "app_errors.php", parametros);
								// Reached only if postData did not throw.
								frgError.this.dismiss();
							} catch (Exception ex) {
								Sistema.showMessage(Html.fromHtml("Error"),
										Html.fromHtml("Error reporting an error, please try agan =( "));
							}
							// Runs after success or failure, and is skipped when the fragment is
							// no longer attached to an activity.
							if (frgError.this.getActivity() != null)
								frgError.this.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											btnEnviar.setEnabled(true);
										} catch (Exception ex) {
										}
									}
								});
						}
					}).start();
				}
			}
		});
		return root;
	}

	@Override
	protected void postCreate(Bundle savedInstanceState, ViewGroup root) {

	}

	@Override
	public void onStart() {
		super.onStart();

		if (this.getDialog() != null) {
			int dialogWidth = WindowManager.LayoutParams.WRAP_CONTENT;
			// Height is 90% of the screen height, e.g. 1728 px on a 1920 px screen; width wraps
			// the content.
			int dialogHeight = (int) (Sistema.getScreenSize().y * .90);

			this.getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
		}
	}


	private final MButton.OnClickListener upVote = new MButton.OnClickListener() {
		@Override
		public void onClick(View view, int posicion, String BindingContext, String Binding) {

		}
	};

	private final MButton.OnClickListener downVote = new MButton.OnClickListener() {
		@Override
		public void onClick(View view, int posicion, String BindingContext, String Binding) {

		}
	};


}
