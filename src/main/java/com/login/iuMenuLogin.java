/*
 * Runs the login wizard as an AppIntro subclass. The intent's OPTION selects EDIT, NEW or ADD, and
 * init builds the slides around one shared coreusuarios that the slides fill in. onDonePressed
 * refuses missing data, then registers the user (NEW), logs in (ADD) or saves the account locally
 * (EDIT). The replies of registrar and login are mapped to errors on the first slide's fields, and
 * success sets RESULT_OK and closes the activity.
 */
package com.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.jalnenor.MHintTextView;
import com.mangaworld_lite.R;
import com.dalmevan.mangav3_lite.Application;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.coreusuarios;

import net.steamcrafted.loadtoast.LoadToast;

import java.io.File;

public class iuMenuLogin extends AppIntro {
    /**
     * Intent extra key for the mode: EDIT 0, NEW 1 or ADD 2; when it is absent, opcion stays -1.
     */
    public static String OPTION="OPTION";
    /**
     * EDIT: the e-mail of the account to edit.
     */
    public static String EMAIL="EMAIL";
    public static int EDIT =0;
    public static int NEW = 1;
    public static int ADD = 2;
    public int opcion = -1;
    coreusuarios user;
    LoadToast lt;
    int loadingpage = 2;
    boolean block = false;
    @Override
    public void init(Bundle savedInstanceState) {
        opcion = getIntent().getIntExtra(iuMenuLogin.OPTION, -1);
        // EDIT starts from the chosen account's row of the user table.
        user = opcion == EDIT ? coreusuarios.getUser(getIntent().getStringExtra(EMAIL)) : new coreusuarios();
        setTitle("Login");
        // frgNomPas must stay at index 0, because the result callbacks below cast getItem(0) to it
        // to mark fields.
        addSlide(new frgNomPas(), getApplicationContext());
        if(opcion ==NEW)
        {
            setTitle("New user");
            addSlide(new frgPersonal(), getApplicationContext());
        }
        if(opcion == EDIT)
        {
            setTitle("Edit "+ user.eMail);
            addSlide(new frgPersonal(), getApplicationContext());
        }

        addSlide(new frgSend(), getApplicationContext());
        showSkipButton(false);

        // The toast is attached to the intro layout's parent view; setElevation exists only from
        // Lollipop on, hence the version check.
        lt = new LoadToast(this, (ViewGroup)findViewById(R.id.ly_intro_layout_parent));
        lt.setText("Sign In...");
        lt.setBackgroundColor(getResources().getColor(R.color.background));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lt.getLoadView().setElevation(20);
        }
    }

    @Override
    public void onSkipPressed(View view) {
        finish();
    }

    @Override
    public void onDonePressed(View view) {
        // Disabling the button and setting block guard against a second submission while a request
        // is pending; the result callbacks restore both.
        view.setEnabled(false);
        block = true;
        // size is the index of the last slide: ADD has two slides, so size is 1 and loadingpage
        // becomes 1; NEW and EDIT have three, so size is 2 and loadingpage keeps its initial 2.
        int size = mPagerAdapter.getCount()-1;
        if(size<2)
        {
            loadingpage =size;
        }
        lt.show();
        // An empty email or password, or in NEW mode an empty nick or birth date, stops here. This
        // includes the "" that frgNomPas stores when the two passwords differ. The loading toast,
        // the button and block are restored before returning.
        if("".equals(user.eMail) || "".equals(user.pass) || opcion == NEW && ("".equals(user.fechaNacimiento) || "".equals(user.nick)))
        {
            Sistema.showMessage(Html.fromHtml("Error"),Html.fromHtml("Not all data has been set"));
            lt.error();
            view.setEnabled(true);
            block = false;
            return;
        }
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // decodeFile gives null when avatar.png is missing or can't be decoded; NEW passes that
        // value to registrar as it is, and EDIT then moves no image.
        Bitmap avatar = BitmapFactory.decodeFile(Sistema.BD_PATH + "avatar.png", options);
       // Registration is sent only in NEW mode; the check above has already refused an empty
       // birth date or nick.
       if(opcion == NEW)
       {
           coreusuarios.registrar(user.nick ,user.eMail , avatar , user.pass,user.fechaNacimiento, user.sexo,new coreusuarios.OnRegisterResult() {
               @Override
               public void result(boolean result, String mensaje) {
                   // Every reply first re-enables the button and shows the error state, and a
                   // reply of "Error" marks no field. E-mail problems go to txtEmail and nick
                   // problems to txtNick on slide 0; only an unlisted message with result true
                   // sets RESULT_OK and closes. A null mensaje throws inside the try and is
                   // swallowed.
                   view.setEnabled(true);
                   lt.error();
                   block = false;
                   try{
                       if(!mensaje.equals("Error"))
                       {
                           if(mensaje.equals("The email is in use"))
                           {
                               pager.setCurrentItem(0);
                               MHintTextView txt = ((frgNomPas)mPagerAdapter.getItem(0)).txtEmail;
                               txt.setError(mensaje);
                               txt.requestFocus();
                           }
                           else
                           if(mensaje.equals("This user is in use"))
                           {
                               pager.setCurrentItem(0);
                               MHintTextView txt = ((frgNomPas)mPagerAdapter.getItem(0)).txtNick;
                               txt.setError(mensaje);
                               txt.requestFocus();
                           }
                           else
                           if(mensaje.equals("User must be between 4 and 20 characters"))
                           {
                               pager.setCurrentItem(0);
                               MHintTextView txt = ((frgNomPas)mPagerAdapter.getItem(0)).txtNick;
                               txt.setError(mensaje);
                               txt.requestFocus();
                           }
                           else
                           if(mensaje.equals("There were a problem sending the confirmation email"))
                           {
                               pager.setCurrentItem(0);
                               MHintTextView txt = ((frgNomPas)mPagerAdapter.getItem(0)).txtEmail;
                               txt.setError(mensaje);
                               txt.requestFocus();
                           }
                           else
                           if(mensaje.equals("Email not valid"))
                           {
                               pager.setCurrentItem(0);
                               MHintTextView txt = ((frgNomPas)mPagerAdapter.getItem(0)).txtEmail;
                               txt.setError(mensaje);
                               txt.requestFocus();
                           }
                           else
                           if(result)
                           {
                               setResult(RESULT_OK);
                               lt.success();
                               finish();
                           }
                       }
                   }catch (Exception e){}
               }
           });
       }
        if(opcion == ADD)
        {
            coreusuarios.login(user.eMail,user.pass,new coreusuarios.OnLoginResult() {
                @Override
                public void result(boolean result, String mensaje) {
                    view.setEnabled(true);
                    block = false;
                    lt.error();
                    try {
                        // Both an unknown and an unconfirmed e-mail show "Email not registered" on
                        // the e-mail field; any other failure marks both password fields, and only
                        // result true closes with RESULT_OK.
                        if (mensaje.equals("EMAIL_NO_REGISTRADO")) {
                            pager.setCurrentItem(0);
                            MHintTextView txt = ((frgNomPas)mPagerAdapter.getItem(0)).txtEmail;
                            txt.setError("Email not registered");
                            txt.requestFocus();
                        } else if (mensaje.equals("AUN_SIN_CONFIRMAR")) {
                            pager.setCurrentItem(0);
                            MHintTextView txt = ((frgNomPas)mPagerAdapter.getItem(0)).txtEmail;
                            txt.setError("Email not registered");
                            txt.requestFocus();
                        } else if (!result) {
                            pager.setCurrentItem(0);
                            MHintTextView txt = ((frgNomPas)mPagerAdapter.getItem(0)).txtPass1;
                            txt.setError("Incorrect pass");
                            txt.requestFocus();
                            txt = ((frgNomPas)mPagerAdapter.getItem(0)).txtPass2;
                            txt.setError("Incorrect pass");
                        } else if (result) {
                            setResult(RESULT_OK);
                            lt.success();
                            finish();
                        }
                    }catch (Exception e){}
                }
            });
        }
        // EDIT keeps the slides' data here only: no server call edits an account. A picked avatar
        // is kept as this account's file. The current user is replaced only when it is the one edited.
        if(opcion == EDIT)
        {
            File fichero = new File(Sistema.BD_PATH + user.eMail + ".png");
            // The avatar file is moved only when it was decoded; if the rename fails, imagen keeps
            // its old value.
            if(avatar != null && new File(Sistema.BD_PATH + "avatar.png").renameTo(fichero))
                user.imagen = Uri.fromFile(fichero).toString();
            user.actualizar();
            if(user.eMail.equals(Application.getInstance().getCurrentUser().eMail))
                Application.getInstance().setUser(user);
            setResult(RESULT_OK);
            lt.success();
            finish();
        }
        view.setEnabled(true);
    }


}
