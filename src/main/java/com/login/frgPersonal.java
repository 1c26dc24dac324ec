package com.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.mangaworld_lite.R;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.coreusuarios;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

/**
 * Slide for birth date, sex and avatar. Like frgNomPas it writes straight into the activity's
 * shared user object; the avatar is saved as Sistema.BD_PATH + "avatar.png", where
 * iuMenuLogin.onDonePressed reads it.
 */
public class frgPersonal extends Fragment {
    static final int PICK_AVATAR = 1;
    /**
     * Longest side, in pixels, of the saved avatar.
     */
    static final int AVATAR_LADO = 200;

    coreusuarios user;
    DatePicker dpFechaNacimiento;
    RadioGroup rgSexo;
    ImageView imgAvatar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frg_personal, null, false);
        this.user = ((iuMenuLogin)getActivity()).user;

        // A new wizard starts without avatar, so the picture of an earlier one is not sent.
        if (savedInstanceState == null)
            new File(Sistema.BD_PATH + "avatar.png").delete();

        dpFechaNacimiento = (DatePicker) root.findViewById(R.id.frg_personal_fechaNacimiento);
        dpFechaNacimiento.setMaxDate(System.currentTimeMillis());
        // An edited account starts from its saved date (yyyy-MM-dd); a new one from 2000-01-01.
        String[] fecha = String.valueOf(user.fechaNacimiento).split("-");
        if (fecha.length != 3)
            fecha = new String[]{"2000", "1", "1"};
        dpFechaNacimiento.init(Sistema.parseInt(fecha[0]), Sistema.parseInt(fecha[1]) - 1, Sistema.parseInt(fecha[2]), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                guardaDatos();
            }
        });

        // 0 = male (the default of coreusuarios.sexo), 1 = female.
        rgSexo = (RadioGroup) root.findViewById(R.id.frg_personal_sexo);
        if (user.sexo == 1)
            rgSexo.check(R.id.frg_personal_sexo_mujer);
        rgSexo.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                guardaDatos();
            }
        });

        imgAvatar = (ImageView) root.findViewById(R.id.frg_personal_avatar);
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                try {
                    startActivityForResult(intent, PICK_AVATAR);
                } catch (Exception e) {
                    Sistema.c_ControlErrores.addToLog(e.toString());
                }
            }
        });

        // The date shown is stored at once, so the birth date is never empty.
        guardaDatos();
        return root;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The restored picker and radio buttons may not call their listeners.
        if (dpFechaNacimiento != null)
            guardaDatos();
    }

    /**
     * Copies the date shown (yyyy-MM-dd) and the sex chosen into the shared user.
     */
    void guardaDatos() {
        user.fechaNacimiento = String.format(Locale.US, "%04d-%02d-%02d", dpFechaNacimiento.getYear(),
                dpFechaNacimiento.getMonth() + 1, dpFechaNacimiento.getDayOfMonth());
        user.sexo = rgSexo.getCheckedRadioButtonId() == R.id.frg_personal_sexo_mujer ? 1 : 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_AVATAR || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            Bitmap avatar = cargaAvatar(data.getData());
            if (avatar == null)
                return;
            FileOutputStream out = new FileOutputStream(Sistema.BD_PATH + "avatar.png");
            try {
                avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            imgAvatar.setImageBitmap(avatar);
        } catch (Exception e) {
            Sistema.c_ControlErrores.addToLog(e.toString());
        }
    }

    /**
     * Decodes the picked image subsampled, then scales it so its longest side is AVATAR_LADO.
     * Returns null when it cannot be decoded.
     */
    Bitmap cargaAvatar(Uri uri) throws Exception {
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inJustDecodeBounds = true;
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, opciones);
        } finally {
            in.close();
        }
        int muestra = 1;
        while (opciones.outWidth / (muestra * 2) >= AVATAR_LADO && opciones.outHeight / (muestra * 2) >= AVATAR_LADO)
            muestra *= 2;

        opciones = new BitmapFactory.Options();
        opciones.inSampleSize = muestra;
        in = getActivity().getContentResolver().openInputStream(uri);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(in, null, opciones);
        } finally {
            in.close();
        }
        if (bmp == null)
            return null;

        int lado = Math.max(bmp.getWidth(), bmp.getHeight());
        if (lado <= AVATAR_LADO)
            return bmp;
        Bitmap escalado = Bitmap.createScaledBitmap(bmp, Math.max(1, bmp.getWidth() * AVATAR_LADO / lado),
                Math.max(1, bmp.getHeight() * AVATAR_LADO / lado), true);
        if (escalado != bmp)
            bmp.recycle();
        return escalado;
    }
}
