package com.login;

// Stands in for the intro-slider base activity the login wizard was built on (an outside
// library's AppIntro, adapted by the project). Written from iuMenuLogin's calls only.

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mangaworld_lite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wizard of swipeable pages (support Fragments) with Skip, Back, Next and Done buttons and a dot
 * indicator. The subclass adds its pages in init, which runs after setContentView.
 */
public abstract class AppIntro extends FragmentActivity {
    protected AdaptadorPaginas mPagerAdapter;
    protected ViewPager pager;

    private final List<Fragment> paginas = new ArrayList<Fragment>();
    private LinearLayout lyIndicador;
    private View btnSkip, btnBack, btnNext, btnDone;
    private boolean mostrarSkip = true;

    public abstract void init(Bundle savedInstanceState);

    public abstract void onSkipPressed(View view);

    /**
     * Receives the Done button that was clicked.
     */
    public abstract void onDonePressed(View view);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_intro);

        pager = (ViewPager) findViewById(R.id.app_intro_pager);
        lyIndicador = (LinearLayout) findViewById(R.id.app_intro_indicador);
        btnSkip = findViewById(R.id.app_intro_skip);
        btnBack = findViewById(R.id.app_intro_back);
        btnNext = findViewById(R.id.app_intro_next);
        btnDone = findViewById(R.id.app_intro_done);

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipPressed(v);
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDonePressed(v);
            }
        });

        mPagerAdapter = new AdaptadorPaginas(getSupportFragmentManager(), paginas);
        init(savedInstanceState);
        // The adapter is attached once init has added the pages.
        pager.setAdapter(mPagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actualizaControles();
            }
        });
        actualizaControles();
    }

    /**
     * The context is not needed: the page is used as it is.
     */
    public void addSlide(Fragment fragment, Context context) {
        paginas.add(fragment);
        mPagerAdapter.notifyDataSetChanged();
        // Every page is kept alive: the subclass reads page 0's views while the last page is shown.
        pager.setOffscreenPageLimit(Math.max(1, paginas.size() - 1));
        actualizaControles();
    }

    public void showSkipButton(boolean show) {
        mostrarSkip = show;
        actualizaControles();
    }

    /**
     * Skip only on the first page (when allowed), Back on the others, Done instead of Next on
     * the last one, and the dot of the current page highlighted.
     */
    private void actualizaControles() {
        int total = paginas.size();
        int actual = pager.getCurrentItem();
        boolean ultima = actual >= total - 1;

        btnSkip.setVisibility(actual == 0 && mostrarSkip ? View.VISIBLE : View.GONE);
        btnBack.setVisibility(actual > 0 ? View.VISIBLE : View.GONE);
        btnNext.setVisibility(ultima ? View.GONE : View.VISIBLE);
        btnDone.setVisibility(ultima ? View.VISIBLE : View.GONE);

        if (lyIndicador.getChildCount() != total) {
            lyIndicador.removeAllViews();
            int lado = (int) (8 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < total; i++) {
                View punto = new View(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lado, lado);
                lp.setMargins(lado / 2, 0, lado / 2, 0);
                punto.setLayoutParams(lp);
                GradientDrawable forma = new GradientDrawable();
                forma.setShape(GradientDrawable.OVAL);
                punto.setBackgroundDrawable(forma);
                lyIndicador.addView(punto);
            }
        }
        for (int i = 0; i < total; i++) {
            GradientDrawable forma = (GradientDrawable) lyIndicador.getChildAt(i).getBackground();
            forma.setColor(getResources().getColor(i == actual ? R.color.app_intro_punto_activo : R.color.app_intro_punto_inactivo));
        }
    }

    /**
     * getItem returns the page instance itself, so callers can cast it and reach its views.
     */
    protected static class AdaptadorPaginas extends FragmentPagerAdapter {
        private final List<Fragment> paginas;

        AdaptadorPaginas(FragmentManager fm, List<Fragment> paginas) {
            super(fm);
            this.paginas = paginas;
        }

        @Override
        public Fragment getItem(int position) {
            return paginas.get(position);
        }

        @Override
        public int getCount() {
            return paginas.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            // After the activity is recreated the FragmentManager hands back the restored page,
            // not the new one from init: keep the list pointing at the page really shown.
            paginas.set(position, f);
            return f;
        }
    }
}
