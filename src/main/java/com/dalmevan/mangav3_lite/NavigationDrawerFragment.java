/*
 * Builds the side navigation drawer and switches between two panels inside one FrameLayout: a menu
 * of navigation options and a list of stored user accounts. Choices reach the host activity
 * through NavigationDrawerCallbacks, which onAttach requires the host to implement; the host is
 * also cast to MActivity, whose default data context receives the current "user" and the "users"
 * list whenever they change, and to iuMenuPrincipal for the custom action bar. The host must call
 * setUp with its DrawerLayout before drawer events arrive; the toggle installed there resets the
 * panel on close, updates the action bar while sliding and records in shared preferences that the
 * drawer has been opened once. Account creation, adding and editing run in iuMenuLogin under
 * request code 1234, and onActivityResult reloads the accounts when that screen returns OK.
 */
package com.dalmevan.mangav3_lite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalnenor.MActivity;
import com.jalnenor.MButton;
import com.jalnenor.MImageView;
import com.jalnenor.MListView;
import com.jalnenor.MTextView;
import com.login.iuMenuLogin;
import com.ms.square.android.etsyblur.EtsyActionBarDrawerToggle;
import com.dalmevan.mangav3_lite.masters.MenuOptionItem;
import com.dalmevan.mangav3_lite.masters.Sistema;
import com.dalmevan.mangav3_lite.masters.coreusuarios;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key under which mCurrentSelectedPosition is saved in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * Shared-preferences key that becomes true the first time the drawer opens, so setUp stops
     * opening the drawer automatically on later starts.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Null until setUp runs, which is why isDrawerOpen, onCreateOptionsMenu and every closeDrawer
     * call check it first.
     */
    private DrawerLayout mDrawerLayout;

    private int mCurrentSelectedPosition = 0;
    /**
     * True when the fragment is rebuilt from saved state; setUp then skips the automatic first
     * open even for a user who has never opened the drawer.
     */
    private boolean mFromSavedInstanceState;
    /**
     * In-memory copy of PREF_USER_LEARNED_DRAWER, loaded in onCreate and set in onDrawerOpened.
     */
    private boolean mUserLearnedDrawer;

    /**
     * The host activity, set in onAttach and cleared in onDetach; each navigation click checks it
     * for null, so clicks after detach do nothing.
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Created in setUp; onConfigurationChanged and onOptionsItemSelected use it without a null
     * check, so they rely on setUp having run first.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Holds whichever panel is showing; showMenuNormal and showMenuAccounts each empty it and
     * inflate their own layout into it.
     */
    private FrameLayout container;
    private View mFragmentContainerView;
    /**
     * The login button from the fragment's root layout, not the button with the same id inside the
     * accounts panel; onResume and the last-account deletion toggle it against lySelectUser.
     */
    private MButton btnLoggin;
    /**
     * Tells which panel is in the container; header clicks branch on it, and showMenuNormal fires
     * onUserLoged only when it is true.
     */
    private boolean showingMenuAccount = false;
    private View lySelectUser;

    /**
     * The framework recreates fragments through this public no-argument constructor, so setup
     * happens in the lifecycle methods instead.
     */
    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here, before the host calls setUp, so setUp already knows whether to open the
        // drawer for a first-time user.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);

        // A non-null bundle means the fragment is being recreated, for example after a rotation;
        // the flag keeps setUp from forcing the drawer open again.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the account header when a user is current and the login button otherwise, so
        // exactly one of them is visible after returning from another screen.
        if (Application.getInstance().getCurrentUser()==null){
            this.lySelectUser.setVisibility(View.GONE);
            this.btnLoggin.setVisibility(View.VISIBLE);
        }else{
            this.lySelectUser.setVisibility(View.VISIBLE);
            this.btnLoggin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu on this fragment.
        setHasOptionsMenu(true);

        // Four view modes for the custom action bar (simple, detail and two styled modes), each
        // pairing a label, an icon and a menu item id.
        ArrayList<CustomActionBar.Options> opciones = new ArrayList<>();
        opciones.add(new CustomActionBar.Options(getString(R.string.simple), R.drawable.ic_view_list_black, R.id.action_view_single));
        opciones.add(new CustomActionBar.Options(getString(R.string.detail), R.drawable.ic_view_stream_black, R.id.action_view_detail));
        opciones.add(new CustomActionBar.Options(getString(R.string.style), R.drawable.ic_view_module_black, R.id.action_view_styled));
        opciones.add(new CustomActionBar.Options(getString(R.string.style_big), R.drawable.ic_view_module_black, R.id.action_view_styled2));
        ((iuMenuPrincipal)getActivity()).getCustomActionBar().setOpciones(opciones);
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the parent itself.
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // The field this.container is the inner FrameLayout; the parameter of the same name is the
        // parent view supplied by the framework.
        this.container =  ((FrameLayout) root.findViewById(R.id.container));

        // Publishes the current user, when there is one, and the whole account list under the
        // data-context keys "user" and "users".
        if (Application.getInstance().getCurrentUser()!=null){
            ((MActivity) getActivity()).getDefaultDataContext().set("user", Application.getInstance().getCurrentUser());
        }
        ((MActivity) getActivity()).getDefaultDataContext().set("users", Application.getInstance().users);

        // If accounts exist but none is current, the first one is chosen; with three stored
        // accounts and no selection, index 0 becomes current and is republished as "user".
        if (Application.getInstance().getCurrentUser()==null && Application.getInstance().users.size()>0){
            Application.getInstance().setUser(Application.getInstance().users.get(0));
            ((MActivity) getActivity()).getDefaultDataContext().set("user", Application.getInstance().getCurrentUser());
        }

        // btnLoggin and lySelectUser are assigned here, and onResume runs after onCreateView, so
        // both are non-null when onResume toggles them.
        btnLoggin  = ((MButton) root.findViewById(R.id.btn_loggin));
        btnLoggin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entry 0 opens iuMenuLogin in NEW mode and entry 1 in ADD mode; both use request
                // code 1234, so onActivityResult treats them alike.
                final CharSequence[] opciones = new CharSequence[]{"Create new", "Add existing"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Account options");
                builder.setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent i =new Intent(getActivity(), iuMenuLogin.class);
                                i.putExtra(iuMenuLogin.OPTION, iuMenuLogin.NEW);
                                // Calling startActivityForResult on the fragment routes the result
                                // to this fragment's onActivityResult rather than only to the
                                // activity's.
                                startActivityForResult(i, 1234);
                                break;
                            case 1:
                                i =new Intent(getActivity(), iuMenuLogin.class);
                                i.putExtra(iuMenuLogin.OPTION, iuMenuLogin.ADD);
                                startActivityForResult(i, 1234);
                                break;
                        }
                    }
                });
                builder.show();
            }
        });

        // Tapping the account header flips between the account list and the normal menu.
        lySelectUser = root.findViewById(R.id.lySelectUser);
        lySelectUser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showingMenuAccount){
                    showMenuNormal();
                }else{
                    showMenuAccounts();
                }
            }
        });

        // showingMenuAccount is still false at this point, so building the first panel does not
        // fire onUserLoged.
        showMenuNormal();

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1234 matches the two login buttons and "Edit user".
        if (requestCode==1234&&resultCode== Activity.RESULT_OK){
            ((MActivity) getActivity()).getDefaultDataContext().set("user", Application.getInstance().getCurrentUser());
            // The account list is reloaded from coreusuarios so that created, added or edited
            // accounts appear, then republished; any other result code leaves the state as it was.
            Application.getInstance().users = coreusuarios.getUsers();
            ((MActivity) getActivity()).getDefaultDataContext().set("users", Application.getInstance().users);
        }
    }

    /**
     * Replaces the drawer contents with the account panel and wires its row taps, long presses and
     * its own login button.
     */
    public void showMenuAccounts(){
        showingMenuAccount = true;

        container.removeAllViews();
        // No parent is given when inflating, so the FrameLayout supplies default layout params
        // when the view is added.
        container.addView(getLayoutInflater(null).inflate(R.layout.fragment_navigation_drawer_users, null));

        // The search runs inside the panel that was just inflated into the container.
        MListView listUsers = ((MListView) container.findViewById(R.id.listUsers));
        listUsers.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is used directly as an index into the users list; after
                // switching, the list is reloaded and republished, and showMenuNormal fires
                // onUserLoged because showingMenuAccount is still true.
                Application.getInstance().setUser(Application.getInstance().users.get(position));
                ((MActivity) getActivity()).getDefaultDataContext().set("user", Application.getInstance().getCurrentUser());
                Application.getInstance().users = coreusuarios.getUsers();
                ((MActivity) getActivity()).getDefaultDataContext().set("users", Application.getInstance().users);
                showMenuNormal();
            }
        });
        listUsers.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Entry 0 deletes and entry 1 edits; returning true consumes the long press, so no
                // ordinary item click follows it.
                final CharSequence[] opciones = new CharSequence[]{"Delete user", "Edit user"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Account options");
                builder.setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Nothing is deleted until the accept button of this notification
                                // is pressed; the host shows it through notificate, and the title
                                // inserts the nick of the pressed row into ask_delete_user.
                                NotificationMessage.Builder builder = new NotificationMessage.Builder()
                                        .Icon(R.drawable.ic_delete_black)
                                        .ButtonsText(getString(R.string.accept), getString(R.string.cancel))
                                        .Title(String.format(getString(R.string.ask_delete_user), Application.getInstance().users.get(position).nick))
                                        .OnButonClickListener(new NotificationMessage.OnButonClickListener() {
                                            @Override
                                            public void onClick(Button buton) {
                                                // Any other button acts as cancel and changes
                                                // nothing.
                                                if (buton== Button.ACEPT){
                                                    // Any exception here is swallowed so the deletion
                                                    // still goes ahead, for example when no current user
                                                    // is set and getCurrentUser() is null.
                                                    try {
                                                        // Accounts are matched by eMail; deleting the
                                                        // current account clears the current user and
                                                        // republishes the null value first.
                                                        if (Application.getInstance().users.get(position).eMail.equals(Application.getInstance().getCurrentUser().eMail)){
                                                            Application.getInstance().setUser(null);
                                                            ((MActivity) getActivity()).getDefaultDataContext().set("user", Application.getInstance().getCurrentUser());
                                                        }
                                                    }catch (Exception ex){}
                                                    // The store entry is deleted by eMail before
                                                    // remove(position). After the removal, position refers to a
                                                    // different user or is out of range.
                                                    coreusuarios.borrarUsuario(Application.getInstance().users.get(position).eMail);
                                                    Application.getInstance().users.remove(position);
                                                    ((MActivity) getActivity()).getDefaultDataContext().set("users", Application.getInstance().users);
                                                    // When the last account is gone the panel returns to
                                                    // the normal menu and the header and login button
                                                    // are toggled as in onResume; otherwise the first
                                                    // remaining account becomes current, even if a
                                                    // different account was deleted.
                                                    if (Application.getInstance().users.size()==0) {
                                                        showMenuNormal();
                                                        if (Application.getInstance().getCurrentUser()==null){
                                                            lySelectUser.setVisibility(View.GONE);
                                                            btnLoggin.setVisibility(View.VISIBLE);
                                                        }else{
                                                            lySelectUser.setVisibility(View.VISIBLE);
                                                            btnLoggin.setVisibility(View.GONE);
                                                        }
                                                    }else{
                                                        Application.getInstance().setUser(Application.getInstance().users.get(0));
                                                        ((MActivity) getActivity()).getDefaultDataContext().set("user", Application.getInstance().getCurrentUser());
                                                    }
                                                }
                                            }
                                        });
                                ((iuMenuPrincipal)getActivity()).notificate(builder);
                                break;
                            case 1:
                                // The row's eMail is passed to iuMenuLogin in EDIT mode under the
                                // same request code 1234, so a successful edit reloads the list in
                                // onActivityResult.
                                String eMail = Application.getInstance().users.get(position).eMail;
                                Intent i =new Intent(getActivity(), iuMenuLogin.class);
                                i.putExtra(iuMenuLogin.OPTION, iuMenuLogin.EDIT);
                                i.putExtra(iuMenuLogin.EMAIL, eMail);
                                startActivityForResult(i, 1234);
                                break;
                        }
                    }
                });
                builder.show();

                return true;
            }
        });

        // This local variable hides the field; it is the login button inside the account panel and
        // offers the same two options as the root button.
        MButton btnLoggin  = ((MButton) container.findViewById(R.id.btn_loggin));
        btnLoggin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final CharSequence[] opciones = new CharSequence[]{"Create new", "Add existing"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Account options");
                builder.setItems(opciones, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent i =new Intent(getActivity(), iuMenuLogin.class);
                                i.putExtra(iuMenuLogin.OPTION, iuMenuLogin.NEW);
                                startActivityForResult(i, 1234);
                                break;
                            case 1:
                                i =new Intent(getActivity(), iuMenuLogin.class);
                                i.putExtra(iuMenuLogin.OPTION, iuMenuLogin.ADD);
                                startActivityForResult(i, 1234);
                                break;
                        }
                    }
                });
                builder.show();
            }
        });
    }
    /**
     * Rebuilds the normal menu and creates a fresh fragment for each option every time it runs,
     * including on each drawer close.
     */
    public void showMenuNormal(){
        // onUserLoged must be checked before showingMenuAccount is reset; reversing the two steps
        // would stop the callback from ever firing.
        if (mCallbacks!=null && showingMenuAccount ) {
            mCallbacks.onUserLoged();
        }
        showingMenuAccount = false;
        container.removeAllViews();
        container.addView(getLayoutInflater(null).inflate(R.layout.fragment_navigation_drawer_normal, null));

        // Each MenuOptionItem pairs a label, an icon and a fragment; the click handler captures
        // the final item and passes it to the host.
        final MenuOptionItem ItemBuscar = new MenuOptionItem(getString(R.string.search), R.mipmap.mangaworld)
                .setFragment(frgListados.newInstance(frgListados.Tipo.REMOTO));
        container.findViewById(R.id.lblBuscar).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks!=null)
                    mCallbacks.onNavigationOptionItemSelected(ItemBuscar);
            }
        });
        final MenuOptionItem ItemLocal = new MenuOptionItem(getString(R.string.collection), R.mipmap.mangaworld)
                .setFragment(frgListados.newInstance(frgListados.Tipo.LOCAL));
        container.findViewById(R.id.lblLocal).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks!=null)
                    mCallbacks.onNavigationOptionItemSelected(ItemLocal);
            }
        });
        // Hidden while Sistema.stupidVariable is true; the top-views and downloads rows follow the
        // same rule.
        container.findViewById(R.id.lblLocal).setVisibility(Sistema.stupidVariable? View.GONE : View.VISIBLE);

        final MenuOptionItem ItemTopVistos = new MenuOptionItem(getString(R.string.top_100_views), R.mipmap.mangaworld)
                .setFragment(FragmentTops.newInstance(FragmentTops.TOP_VISTOS));
        container.findViewById(R.id.lblTopVistos).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks!=null)
                    mCallbacks.onNavigationOptionItemSelected(ItemTopVistos);
            }
        });
        container.findViewById(R.id.lblTopVistos).setVisibility(Sistema.stupidVariable? View.GONE : View.VISIBLE);

        final MenuOptionItem ItemTopVotos = new MenuOptionItem(getString(R.string.top_100_rated), R.mipmap.mangaworld)
                .setFragment(FragmentTops.newInstance(FragmentTops.TOP_VALORADOS));
        container.findViewById(R.id.lblTopVotados).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks!=null)
                    mCallbacks.onNavigationOptionItemSelected(ItemTopVotos);
            }
        });

        final MenuOptionItem ItemTopAdultos = new MenuOptionItem(getString(R.string.top_100_adult), R.mipmap.mangaworld)
                .setFragment(FragmentTops.newInstance(FragmentTops.TOP_ADULTOS));
        // Starts iuMenuActuFull as a new activity directly instead of reporting an option to the
        // host.
        container.findViewById(R.id.lblTopAdulto).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), iuMenuActuFull.class));
            }
        });
        // Visible only when both Sistema.stupidVariable and Sistema.parentalControl are false.
        container.findViewById(R.id.lblTopAdulto).setVisibility(!Sistema.stupidVariable && !Sistema.parentalControl? View.VISIBLE : View.GONE);

        final MenuOptionItem ItemDownloads = new MenuOptionItem(getString(R.string.downloads), R.drawable.ic_get_app_white)
                .setFragment(frgDownloads.newInstance());
        container.findViewById(R.id.lblDownloads).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks!=null)
                    mCallbacks.onNavigationOptionItemSelected(ItemDownloads);
            }
        });
        container.findViewById(R.id.lblDownloads).setVisibility(Sistema.stupidVariable? View.GONE : View.VISIBLE);

        final MenuOptionItem ItemFavoritos = new MenuOptionItem(getString(R.string.favourites), R.drawable.ic_favourite_black)
                .setFragment(frgListados.newInstance(frgListados.Tipo.FAVORITO));
        container.findViewById(R.id.lblFavorito).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks!=null)
                    mCallbacks.onNavigationOptionItemSelected(ItemFavoritos);
            }
        });

        final MenuOptionItem ItemNoticias = new MenuOptionItem(getString(R.string.news), R.drawable.ic_favourite_black)
                .setFragment(frgNoticias.newInstance());
        container.findViewById(R.id.lblNoticias).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallbacks!=null)
                    mCallbacks.onNavigationOptionItemSelected(ItemNoticias);
            }
        });

        // Of all the rows, only configuration, about, FAQ and versions close the drawer
        // themselves; the other rows leave that to the host.
        final MenuOptionItem ItemConfiguracion = new MenuOptionItem(getString(R.string.configuration), R.drawable.ic_settings_black)
                .setFragment(frgConfiguracion.newInstance());
        // These rows take their icon and text from the MenuOptionItem here rather than from the
        // layout.
        final View lyConfiguracion = container.findViewById(R.id.lyConfiguracion);
        ((MImageView)lyConfiguracion.findViewById(R.id.icon2)).setImageResource(ItemConfiguracion.ImageResource);
        ((MTextView)lyConfiguracion.findViewById(R.id.text2)).setText(ItemConfiguracion.Text);
        lyConfiguracion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer closes only when a host is attached, since closing is nested inside
                // the callback check.
                if (mCallbacks != null) {
                    mCallbacks.onNavigationOptionItemSelected(ItemConfiguracion);
                    if (mDrawerLayout != null)
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            }
        });

        // This item has no fragment; its row opens the iuAcercaDe dialog instead.
        final MenuOptionItem ItemAbout = new MenuOptionItem(getString(R.string.about), R.drawable.ic_info_outline_black);
        final View lyAbout = container.findViewById(R.id.lyAcercaDe);
        ((MImageView)lyAbout.findViewById(R.id.icon)).setImageResource(ItemAbout.ImageResource);
        ((MTextView)lyAbout.findViewById(R.id.text)).setText(ItemAbout.Text);
        lyAbout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iuAcercaDe.newInstance().showDialog(getActivity());
                if (mDrawerLayout != null)
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        // The label is a fixed string rather than a string resource.
        final MenuOptionItem ItemFaq = new MenuOptionItem("FAQ", R.drawable.ic_faq);
        final View lyFaq = container.findViewById(R.id.lyFaq);
        ((MImageView)lyFaq.findViewById(R.id.icon4)).setImageResource(ItemFaq.ImageResource);
        ((MTextView)lyFaq.findViewById(R.id.text4)).setText(ItemFaq.Text);
        lyFaq.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the FAQ page inside an iuWebView dialog, then closes the drawer.
                iuWebView.newInstance("http://docs-site.example/faq/").showDialog(getActivity());
                if (mDrawerLayout != null)
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        final MenuOptionItem ItemVersion = new MenuOptionItem(getString(R.string.versions), R.drawable.ic_mangaworld);
        final View lyVersiones = container.findViewById(R.id.lyVersion);
        ((MImageView)lyVersiones.findViewById(R.id.icon3)).setImageResource(ItemVersion.ImageResource);
        ((MTextView)lyVersiones.findViewById(R.id.text3)).setText(ItemVersion.Text);
        lyVersiones.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Starting an activity from the application context requires
                    // FLAG_ACTIVITY_NEW_TASK; any failure, such as no app able to open the
                    // address, is ignored, and the drawer still closes.
                    String url = Application.getContext().getString(R.string.web_version);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(url));
                    Application.getContext().startActivity(i);

                } catch (Exception ex) {
                }

                if (mDrawerLayout != null)
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * Returns the bytes of heap in use as totalMemory minus freeMemory, for example 48 MB total
     * with 12 MB free gives 36 MB; it stays -1 only if an exception occurs before the subtraction.
     */
    public static long getUsedMemorySize() {

        long freeSize = 0L;
        long totalSize = 0L;
        long usedSize = -1L;
        try {
            Runtime info = Runtime.getRuntime();
            freeSize = info.freeMemory();
            totalSize = info.totalMemory();
            usedSize = totalSize - freeSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedSize;
    }

    /**
     * Returns false before setUp, because mDrawerLayout is still null then.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * fragmentId must be the id of this fragment's view in the activity layout; that view is what
     * isDrawerOpen and the first automatic open refer to.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Draws the shadow along the start edge, where the drawer slides in.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);


        mDrawerToggle = new EtsyActionBarDrawerToggle(
                getActivity(),
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        ){
            // -100 marks "not captured yet"; the first slide event stores the original left margin
            // of the slide button's parent so later offsets shift from it.
            int initialPos = -100;

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Closing always returns to the normal menu, so the account list never stays open
                // for the next opening; onUserLoged fires if it was showing.
                showMenuNormal();

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()

                // Clears the title that onDrawerOpened set.
                getActivity().setTitle(null);

                try {
                    // The action bar extras come back only when the selected option's fragment is
                    // a frgListados or an AutoActualizador; any exception, for example when no
                    // option has been selected yet, is ignored.
                    if (((iuMenuPrincipal) getActivity()).currentSelectedOption.fragment instanceof frgListados || ((iuMenuPrincipal) getActivity()).currentSelectedOption.fragment instanceof AutoActualizador) {
                        ((iuMenuPrincipal) getActivity()).getCustomActionBar().showExtras(View.VISIBLE);
                    }
                }catch (Exception ex){
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Title shown only while the drawer is open.
                getActivity().setTitle("Manga World");

                // Only the first opening writes the preference; apply saves it in the background
                // without blocking the UI thread.
                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
                // Rebuilds the menu so that onCreateOptionsMenu runs again and now inflates the
                // global menu.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                try{
                    // Starting to slide hides a visible notification and the action bar's options.
                    if (((iuMenuPrincipal)getActivity()).notificator.status== NotificationMessage.Status.SHOW) {
                        ((iuMenuPrincipal) getActivity()).notificator.Hide();
                        ((iuMenuPrincipal) getActivity()).getCustomActionBar().hideOptions();
                    }
                }catch (Exception ex){}

                ((iuMenuPrincipal)getActivity()).getCustomActionBar().Show();

                View slideParent = (View) ((iuMenuPrincipal)getActivity()).getCustomActionBar().btnSlide.getParent();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slideParent.getLayoutParams();
                if(this.initialPos==-100)
                    this.initialPos = lp.leftMargin;
                // Moves the button's parent by at most 5 pixels either way: offset 0 gives
                // initialPos-5, 0.5 gives initialPos, 1 gives initialPos+5, and the int cast
                // truncates, so with initialPos 16 and offset 0.26 the margin is 13.
                lp.setMargins((int) (this.initialPos  + ((slideOffset - 0.5) * 10)), lp.topMargin, lp.rightMargin, lp.bottomMargin);
                slideParent.setLayoutParams(lp);

                try{
                    if (((iuMenuPrincipal) getActivity()).currentSelectedOption.fragment instanceof frgListados) {

                        // For frgListados the extras hide once the drawer is more than 5% open and
                        // reappear below that; for every other fragment they stay hidden while
                        // sliding.
                        if (slideOffset>0.05) {
                            ((iuMenuPrincipal)getActivity()).getCustomActionBar().showExtras(View.INVISIBLE);
                        }else{
                            ((iuMenuPrincipal) getActivity()).getCustomActionBar().showExtras(View.VISIBLE);
                        }
                    } else {
                        ((iuMenuPrincipal)getActivity()).getCustomActionBar().showExtras(View.INVISIBLE);
                    }
                }catch (Exception ex){}
            }
        };

        // Opens the drawer automatically only for a user who has never opened it, and only on a
        // fresh start.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // Posting delays syncState until the layout has restored its drawer state, so the
        // indicator matches whether the drawer is actually open.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Without this listener none of the overridden drawer callbacks would run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time with a clear message if the host does not implement the
            // callbacks.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing it makes later clicks skip the callbacks instead of calling into a detached
        // activity.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must learn of configuration changes to keep its indicator right; this relies
        // on setUp having created it.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu is added only while the drawer is open.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button to open or close the drawer; other items pass on to
        // the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Implemented by the host: onNavigationOptionItemSelected receives the chosen item with its
     * fragment, and onUserLoged fires whenever the account panel gives way to the normal menu.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationOptionItemSelected(MenuOptionItem option);
        void onUserLoged();
    }
}
