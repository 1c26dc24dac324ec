/*
 * Builds the first login slide. Its text watchers copy each edit straight into the coreusuarios
 * object held by the host iuMenuLogin, so onDonePressed reads the values without touching the
 * views. The host's opcion decides which fields show: NEW hides none of the text fields, ADD hides
 * the nick, and EDIT hides all four text fields and shows the reset button. The two password
 * fields are checked against each other on every change.
 */
package com.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalnenor.MHintTextView;
import com.jalnenor.Tools;
import com.mangaworld_lite.R;
import com.dalmevan.mangav3_lite.masters.coreusuarios;

public class frgNomPas extends Fragment {
    Button btnResetPass;
    coreusuarios user;
    MHintTextView txtNick, txtEmail, txtPass1, txtPass2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frg_nompas, null, false);
        // The cast requires the host activity to be iuMenuLogin; this is the same object that
        // onDonePressed validates and sends.
        this.user = ((iuMenuLogin)getActivity()).user;

        btnResetPass = Tools.OS.find(root, R.id.frg_nompas_resetPass);
        btnResetPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        if(((iuMenuLogin)getActivity()).opcion == iuMenuLogin.EDIT)
            btnResetPass.setVisibility(View.VISIBLE);

        txtNick = Tools.OS.find(root, R.id.frg_nompas_nombre);
        txtNick.addTextChangedListener(new MHintTextView.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                user.nick = txtNick.getText();
            }
        });
        // The nick stays visible only in NEW mode, the only mode whose validation requires it.
        if(((iuMenuLogin) getActivity()).opcion == iuMenuLogin.ADD || ((iuMenuLogin) getActivity()).opcion == iuMenuLogin.EDIT)
            txtNick.setVisibility(View.GONE);

        txtEmail = Tools.OS.find(root, R.id.frg_nompas_email);
        txtEmail.addTextChangedListener(new MHintTextView.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                user.eMail = txtEmail.getText();
            }
        });
        if(((iuMenuLogin) getActivity()).opcion == iuMenuLogin.EDIT)
            txtEmail.setVisibility(View.GONE);

        txtPass1 = Tools.OS.find(root, R.id.frg_nompas_pass1);
        txtPass1.addTextChangedListener(new MHintTextView.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Both password watchers run this check, and a mismatch stores an empty pass,
                // which onDonePressed refuses. E.g. "abc" and "ab" give "", and typing "c" into
                // the second field then stores "abc". txtPass2 is assigned below, before any text
                // change can fire this.
                if(!txtPass2.getText().equals(txtPass1.getText()))
                {
                    txtPass2.setError("The password is not the same.");
                    user.pass="";
                }
                else
                {
                    txtPass2.setError(null);
                    user.pass = txtPass1.getText();
                }
            }
        });
        if(((iuMenuLogin) getActivity()).opcion == iuMenuLogin.EDIT)
            txtPass1.setVisibility(View.GONE);

        txtPass2 = Tools.OS.find(root, R.id.frg_nompas_pass2);
        txtPass2.addTextChangedListener(new MHintTextView.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!txtPass2.getText().equals(txtPass1.getText()))
                {
                    txtPass2.setError("The password is not the same.");
                    user.pass="";
                }
                else
                {
                    txtPass2.setError(null);
                    user.pass = txtPass1.getText();
                }
            }
        });
        if(((iuMenuLogin) getActivity()).opcion == iuMenuLogin.EDIT)
            txtPass2.setVisibility(View.GONE);

        return root;
    }
}
