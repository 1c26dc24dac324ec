/*
 * Supplies the last slide of the login wizard by inflating the frg_send layout without attaching
 * it to a parent; it keeps no state.
 */
package com.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mangaworld_lite.R;

public class frgSend extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frg_send, null, false);
    }
}
