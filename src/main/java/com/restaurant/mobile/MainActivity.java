/*
 * Hosts four web-view tab fragments (deals, cert, cart, account), each stacked in its own
 * container, and slides between them in response to the bottom navigation, the toolbar menu and
 * callbacks from the fragments. Most tab changes go through selectFragment: it drops any map
 * overlay, clears the tab highlights, then calls loadFragment to animate the switch and
 * setupVisibleFragment to move listeners and back-key handling onto the new current fragment. The
 * fields mCurrentFragment, mIsRedemption and the two refresh flags are shared state. They decide
 * the menu contents, what the back key does, and whether cart or cert reload on their next visit.
 * Redemption mode hides the bottom bar, shows the redemption layout and adds cart and exit menu
 * items. Page titles come back from the page through a JavaScript bridge that is registered on
 * each loaded web view.
 */
package com.restaurant.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.restaurant.mobile.fragments.AccountFragment;
import com.restaurant.mobile.fragments.CartFragment;
import com.restaurant.mobile.fragments.CertFragment;
import com.restaurant.mobile.fragments.DealsFragment;
import com.restaurant.mobile.fragments.MapFragment;
import com.restaurant.mobile.fragments.WebViewFragment;
import com.restaurant.mobile.listeners.PageLoadListener;
import com.restaurant.mobile.listeners.PageTitleListener;
import com.restaurant.mobile.listeners.RedemptionListener;
import com.restaurant.mobile.listeners.TabSwitchListener;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Main Activity for the Android app using a WebView to show the
 * site.
 */
public class MainActivity extends AppCompatActivity
        implements TabSwitchListener, RedemptionListener, PageTitleListener, PageLoadListener {

    /**
     * Path appended to Web.BASE_URL when the redemption cart menu item reloads the deals fragment.
     */
    public static final String REDEMPTION_CART = "/theidealmeal/cart/";

    // Lets the currently shown fragment handle the back button first
    public interface NativeBackButtonListener {
        /**
         * Returns true when the fragment consumed the back press; false lets onKeyDown prompt to
         * leave redemption mode or fall back to the default key handling.
         */
        public boolean onBackPressed();
    }

    private TextView mTitle;
    private View mLogo;

    /**
     * Reassigned whenever a tab or the map becomes current; onKeyDown calls it directly, so
     * setupFragments sets it during onCreate, before any key can arrive.
     */
    private NativeBackButtonListener mBackListener;

    /** Fragment currently being shown to the user */
    private Fragment mCurrentFragment;

    private FragmentManager mFragmentManager;
    /**
     * Each tab fragment is created once with the activity and reused on every switch; the refresh
     * flags decide whether cart and cert force a reload when revealed.
     */
    private CartFragment mCartFragment = new CartFragment();
    private AccountFragment mAccountFragment = new AccountFragment();
    private DealsFragment mDealsFragment = new DealsFragment();
    private CertFragment mCertFragment = new CertFragment();
    private LinearLayout mBottomNav, mRedemptionAmount;
    private View mDeals, mCert, mCarts, mAccount;
    // View for accurately tracking keyboard pops
    private View mActivityRootView;
    /**
     * Height from the previous layout pass, which the keyboard check compares against. It is
     * seeded from the whole window and afterwards holds the fragment container's height.
     */
    private int mPastHeight;
    /**
     * While true, the cart and exit menu items show, the bottom bar stays hidden when the keyboard
     * closes, and an unhandled back press asks to leave redemption mode.
     */
    private boolean mIsRedemption = false;
    /**
     * Set from the last sub-level deals URL loaded, true when it contains "listing"; read when
     * deciding whether the map item shows outside the map.
     */
    private boolean mShowMapButton;
    /**
     * Both start true so the first visit to cert and cart forces a reload. onResume resets both,
     * enableRedemption resets the cert flag, and fragments can change them via setRefreshCert and
     * setRefreshCart.
     */
    private boolean mShouldRefreshCert = true;
    private boolean mShouldRefreshCart = true;

    /**
     * One bridge object shared by every web view; webViewLoaded registers it under the name
     * TitleInterface, which the injected scripts call.
     */
    private PageTitleInterface mPageTitleInterface = new PageTitleInterface();

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View aView) {

            // Only for logging: getResourceEntryName throws for a view id with no resource name,
            // and the fallback then logs the raw id.
            try {
                Timber.d("TAB [%s] clicked", getResources().getResourceEntryName(aView.getId()));
            } catch (Resources.NotFoundException e) {
                Timber.w("Unknown View ID[%d] clicked", aView.getId());
            }

            switch (aView.getId()) {
                // The logo shows only for the deals tab. Cart and cert go through loadCart and
                // loadCert so their pending-refresh flags are consumed.
                case R.id.cart: {  
                    mLogo.setVisibility(View.INVISIBLE);
                    loadCart();  
                    break;  
                }
                case R.id.account: {
                    mLogo.setVisibility(View.INVISIBLE);
                    selectFragment(mAccountFragment, false, mAccount);
                    break;
                }
                case R.id.deal: {
                    mLogo.setVisibility(View.VISIBLE);
                    selectFragment(mDealsFragment, false, mDeals);
                    break;
                }
                case R.id.cert:
                    mLogo.setVisibility(View.INVISIBLE);
                    loadCert();
                    break;
        
            }

            // Runs after every click, even for an unmatched id, asking the current web view to
            // push its page title into the toolbar.
            updateActionBar();
        }
    };

	@Override
	protected void attachBaseContext(Context aContext) {
		// Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
		// activity.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(aContext));
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);

        // The toolbar becomes the action bar with its built-in title hidden; mTitle shows the page
        // title instead.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        
        mTitle = findViewById(R.id.title_bar);
        mLogo = findViewById(R.id.logo_bar);
        
        mFragmentManager = getSupportFragmentManager();

        // Must run early: it makes deals the current fragment, which also sets mBackListener and
        // mCurrentFragment, both read later by the menu and the back key.
        setupFragments();
        
        mDeals = findViewById(R.id.deal);
        mCert = findViewById(R.id.cert);
        mCarts = findViewById(R.id.cart);
        mAccount = findViewById(R.id.account);

        // Deals is the tab shown at start. Its tab view starts selected because selectFragment
        // skips any tab whose view is already selected.
        mDeals.setSelected(true);

        mBottomNav = findViewById(R.id.bottom_navigation);
        mRedemptionAmount = findViewById(R.id.redemption_layout);

        // The hidden tabs start marked as not visible to the user; setupVisibleFragment flips the
        // hint as tabs change.
        mCartFragment.setUserVisibleHint(false);
        mAccountFragment.setUserVisibleHint(false);
        mCertFragment.setUserVisibleHint(false);

        mCarts.setOnClickListener(mOnClickListener);
        mDeals.setOnClickListener(mOnClickListener);
        mAccount.setOnClickListener(mOnClickListener);
        mCert.setOnClickListener(mOnClickListener);

        /*
         * =====================================================================
         * Checks how much the height of the root activity View changed to
         * figure out when the virtual keyboard is displayed.
         * =====================================================================
         */

        mActivityRootView = findViewById(R.id.fragment_layout);
        // Seeds the keyboard check with the whole window's height; after the first layout pass the
        // listener stores the container height instead.
        mPastHeight = mActivityRootView.getRootView().getHeight();

        mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // heightDiff is positive when the container shrank. Example: with a 150 px
                        // bar and the container going from 1700 to 1100 px, heightDiff is 600 >
                        // 150, so the bar hides. Growing back gives -600 < -150, and the bar
                        // returns unless redemption mode keeps it hidden. Hiding requires a
                        // measured bar height above zero.
                        int heightView = mBottomNav.getHeight();
                        int heightDiff = mPastHeight - mActivityRootView.getHeight();

                        // if it shrank by more than the navigation bar, it's
                        // probably a keyboard...
                        if (heightView > 0 && heightDiff > heightView) {
                            Timber.d("HIDE navigation");
                            mBottomNav.setVisibility(LinearLayout.GONE);
                        } else if (heightDiff < -heightView && !mIsRedemption) {
                            Timber.d("SHOW navigation");
                            mBottomNav.setVisibility(LinearLayout.VISIBLE);
                        }

                        // Stored on every pass, so each check compares only with the previous
                        // layout, not with the starting height.
                        mPastHeight = mActivityRootView.getHeight();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        /*
		 * Some fragments might have had their user visible hint marked as true
		 * (when a user moved from one tab to the other) but now an onResume is
		 * called and we are back to square one so we are going to assume none
		 * of the fragments are visible at the moment.
		 */
        mCartFragment.setUserVisibleHint(false);
        mAccountFragment.setUserVisibleHint(false);
        mCertFragment.setUserVisibleHint(false);

        // Reset so the carts and certs are re-fetched
        mShouldRefreshCart = true;
        mShouldRefreshCert = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu aMenu) {

        // All four items start hidden; onPrepareOptionsMenu decides which to show each time the
        // menu is invalidated.
        getMenuInflater().inflate(R.menu.main_menu, aMenu);

        MenuItem cart = aMenu.findItem(R.id.cart_button);
        cart.setVisible(false);

        MenuItem exit = aMenu.findItem(R.id.exit_button);
        exit.setVisible(false);

        MenuItem map = aMenu.findItem(R.id.map_button);
        map.setVisible(false);

        MenuItem list = aMenu.findItem(R.id.list_button);
        list.setVisible(false);

        return super.onCreateOptionsMenu(aMenu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu aMenu) {

        Timber.v("onPrepareOptionsMenu: mIsRedemption=%b, mShowMapButton=%b, mCurrentFragment=%s", mIsRedemption,
                mShowMapButton, mCurrentFragment.getClass().getSimpleName());

        // Cart button
        if (mIsRedemption) {
            aMenu.findItem(R.id.cart_button).setVisible(true);
            aMenu.findItem(R.id.exit_button).setVisible(true);
        } else {
            aMenu.findItem(R.id.cart_button).setVisible(false);
            aMenu.findItem(R.id.exit_button).setVisible(false);
        }

        // On the map only the list item is offered, to return to the tabs. Elsewhere the map item
        // follows mShowMapButton, which pageLoaded sets from the deals URL.
        if (mCurrentFragment instanceof MapFragment) {
            aMenu.findItem(R.id.map_button).setVisible(false);
            aMenu.findItem(R.id.list_button).setVisible(true);
        } else {
            aMenu.findItem(R.id.map_button).setVisible(mShowMapButton);
            aMenu.findItem(R.id.list_button).setVisible(false);
        }

        // Returning true keeps the menu displayed with the visibility chosen above.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        // Starts true and is cleared only for unmatched ids, so those are reported as not handled.
        boolean consumed = true;

        switch (aItem.getItemId()) {

            case R.id.cart_button: {
                cartClicked();
                break;
            }
            case R.id.exit_button: {
                exitClicked();
                break;
            }
            case R.id.list_button: {
                removeMap();
                break;
            }
            case R.id.map_button: {
                // The deal list is requested from the deals fragment before the map fragment is
                // created over it.
                mDealsFragment.getDealList();
                selectMap();
                break;
            }
            // The toolbar home item reloads the deals tab, on the redemption home page when the
            // deals fragment is in redemption mode.
            case android.R.id.home: {
                handleHomeButton();
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }

        return consumed;
    }

    private void exitClicked() {
        // Confirmation dialog: only the positive button leaves redemption mode, and the negative
        // button just dismisses it.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.alert_title)
                .setMessage(getString(R.string.alert_copy))
                .setNegativeButton("No", null)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableRedemption();
                    }
                })
                .show();
    }

    private void cartClicked() {
        // Loads the redemption cart page inside the deals fragment instead of switching to the
        // cart tab.
        mDealsFragment.reload(Web.BASE_URL + REDEMPTION_CART);
    }

    /**
     * Sets up the fragments responsible for each tab. These fragments are then
     * stacked together, so they can be swapped between quickly.
     */
    private void setupFragments() {

        // Each tab fragment is added once into its own container and all but deals are hidden, so
        // later switches only show and hide. The container ids match the tab indexes used in
        // toggleVisibility and applyAnimation.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(R.id.fragment_layout, mDealsFragment);
        transaction.add(R.id.fragment_layout3, mAccountFragment);
        transaction.add(R.id.fragment_layout2, mCartFragment);
        transaction.add(R.id.fragment_layout1, mCertFragment);
        transaction.hide(mAccountFragment);
        transaction.hide(mCartFragment);
        transaction.hide(mCertFragment);
        transaction.commit();

        // Makes deals the current fragment so it receives this activity's listeners and back-key
        // handling.
        setupVisibleFragment(mDealsFragment);
    }

    /**
     * Loads inputed WebViewFragment into view after removing any map view.
     *
     * @param aFragment
     */
    private void loadFragment(Fragment aFragment) {

        Timber.i("loadFragment(%s)", aFragment.getClass().getSimpleName());

        // The cast requires every fragment passed in to implement NativeBackButtonListener;
        // setupVisibleFragment assigns it again at the end.
        mBackListener = (NativeBackButtonListener) aFragment;

        final FragmentTransaction outTransaction = mFragmentManager.beginTransaction();

        // Get proper slide in/out effect based on whether you are moving left or right
        if (mCurrentFragment instanceof MapFragment) {
            // Coming back from the map, the map fragment is removed outright and the target is
            // shown without animation.
            outTransaction.remove(mCurrentFragment);
            outTransaction.show(aFragment);
            outTransaction.commit();

            setupVisibleFragment(aFragment);

        } else {
            // Both casts treat the current and target fragments as tab fragments. Their tab
            // indexes pick the slide direction and which containers to animate.
            final int oldIndex = ((WebViewFragment) mCurrentFragment).getTabIndex();
            final int newIndex = ((WebViewFragment) aFragment).getTabIndex();

            Animation outAnimation;

            // The same isFromLeft test picks the matching in-animation below, so the old tab
            // slides out and the new one slides in from the same side.
            if (!TabRouter.isFromLeft(oldIndex, newIndex)) {
                outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_right);
            } else {
                outAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_left);
            }

            outAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                    // The new tab's container is made visible and its fragment shown as soon as
                    // the slide-out starts, so both tabs move together.
                    FragmentTransaction inTransaction = mFragmentManager.beginTransaction();

                    toggleVisibility(newIndex, View.VISIBLE);

                    inTransaction.show(aFragment);
                    inTransaction.commit();

                    Animation inAnimation;

                    if (!TabRouter.isFromLeft(oldIndex, newIndex)) {
                        inAnimation = AnimationUtils.loadAnimation(MainActivity.this,
                                R.anim.slide_in_left);
                    } else {
                        inAnimation = AnimationUtils.loadAnimation(MainActivity.this,
                                R.anim.slide_in_right);
                    }

                    applyAnimation(newIndex, inAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The hide of the old fragment, queued just after the animation starts, is
                    // committed only once the slide-out ends, so the old tab stays attached while
                    // it animates.
                    outTransaction.commit();
                }
            });

            applyAnimation(oldIndex, outAnimation);
            outTransaction.hide(mCurrentFragment);

            toggleVisibility(oldIndex, View.INVISIBLE);

            // The current fragment and its listeners switch to the new tab right away, before
            // either animation finishes.
            setupVisibleFragment(aFragment);
        }
    }
    
    /**
     * Performs setup for this activity to reference the value of the newly visible fragment
     * @param fragment Fragment becoming visible
     */
    private void setupVisibleFragment(Fragment fragment) {
        Timber.d("Setting up: %s", fragment);
        
        if (mCurrentFragment != null) {
            // Disassociate the old "current" fragment. It is hidden and no longer active.
            mCurrentFragment.setUserVisibleHint(false);

            // Remove the page load callback from the "hidden" fragment
            if (mCurrentFragment instanceof WebViewFragment) {
                ((WebViewFragment)mCurrentFragment).setPageLoadListener(null);
            }
        }
        
        // Update the now current fragment
        mCurrentFragment = fragment;
        // Runs after the old fragment is released: the new one becomes current, gets the
        // user-visible hint and takes over back-key handling.
        mCurrentFragment.setUserVisibleHint(true);
        mBackListener = (NativeBackButtonListener) fragment;

        if (mCurrentFragment instanceof WebViewFragment) {
            // Tab fragments report tab switches, redemption changes, title requests and page loads
            // back to this activity; checkState runs once the first three listeners are attached.
            WebViewFragment wvf = (WebViewFragment) mCurrentFragment;
            wvf.setTabSwitchListener(this);
            wvf.setRedemptionListener(this);
            wvf.setPageTitleListener(this);
            wvf.checkState();

            // Set this Activity as the page load listener of the visible fragment
            wvf.setPageLoadListener(this);
        }
        
        Timber.d("Invalidating menu\u2026\u2026");
        // Rebuilds the toolbar menu for the new current fragment through onPrepareOptionsMenu.
        supportInvalidateOptionsMenu();
        
    }

    /**
     * Maps a tab index to its container: deals to fragment_layout, cert to 1, cart to 2, account
     * to 3, matching setupFragments. Any other index does nothing.
     */
    private void toggleVisibility(int aIndex, int aVisibility) {

        switch (aIndex) {
            case TabRouter.TAB_DEALS: {
                findViewById(R.id.fragment_layout).setVisibility(aVisibility);
                break;
            }
            case TabRouter.TAB_CERT: {
                findViewById(R.id.fragment_layout1).setVisibility(aVisibility);
                break;
            }
            case TabRouter.TAB_CART: {
                findViewById(R.id.fragment_layout2).setVisibility(aVisibility);
                break;
            }
            case TabRouter.TAB_ACCOUNT: {
                findViewById(R.id.fragment_layout3).setVisibility(aVisibility);
                break;
            }
        }
    }

    /**
     * Uses the same index-to-container mapping as toggleVisibility; an unknown index starts no
     * animation.
     */
    private void applyAnimation(int aIndex, Animation aAnimation) {

        switch (aIndex) {
            case TabRouter.TAB_DEALS: {
                findViewById(R.id.fragment_layout).startAnimation(aAnimation);
                break;
            }
            case TabRouter.TAB_CERT: {
                findViewById(R.id.fragment_layout1).startAnimation(aAnimation);
                break;
            }
            case TabRouter.TAB_CART: {
                findViewById(R.id.fragment_layout2).startAnimation(aAnimation);
                break;
            }
            case TabRouter.TAB_ACCOUNT: {
                findViewById(R.id.fragment_layout3).startAnimation(aAnimation);
                break;
            }
        }
    }

    /**
     * When the map view is selected, add the map view above the current
     * fragment.
     */
    private void selectMap() {
        // Each call creates a new map fragment, tells it whether deals is in redemption mode, and
        // adds it into the deals container over the hidden current fragment.
        MapFragment mapFragment = MapFragment.newInstance(mDealsFragment.getIsRedemption());
        mBackListener = mapFragment;

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(R.id.fragment_layout, mapFragment);
        transaction.hide(mCurrentFragment);
        transaction.commit();

        mapFragment.setTabSwitchListener(this);
        // Set directly, not through setupVisibleFragment; loadFragment checks for this type so it
        // removes the map instead of animating.
        mCurrentFragment = mapFragment;

        supportInvalidateOptionsMenu();
    }

    private void removeMap() {
        // Leaving the map shows deals without a forced reload and always lands on the deals tab,
        // whichever tab was current before the map.
        mDealsFragment.setForceReload(false);

        deselectAllTabs();
        loadFragment(mDealsFragment);
        mDeals.setSelected(true);
    }

    private void enableRedemption() {
        Timber.d("REDEMPTION ENABLE…");

        mIsRedemption = true;
        // With the deals tab view deselected, a later selectFragment on deals is no longer skipped
        // as already selected.
        mDeals.setSelected(false);
        // The keyboard listener will not bring the bar back while mIsRedemption is true.
        mBottomNav.setVisibility(LinearLayout.GONE);
        mRedemptionAmount.setVisibility(LinearLayout.VISIBLE);

        mDealsFragment.setRedemption(true);

        supportInvalidateOptionsMenu();

        // Will need to refresh on next tab switch
        mShouldRefreshCert = true;
    }

    private void disableRedemption() {
        Timber.d("REDEMPTION DISABLE…");
        
        mIsRedemption = false;
        // Deals is marked selected and reloaded on the deals page; the current fragment itself is
        // not changed here.
        mDeals.setSelected(true);

        mDealsFragment.setRedemption(false);
        mDealsFragment.reload(Web.BASE_URL + Web.DEALS);

        mBottomNav.setVisibility(LinearLayout.VISIBLE);
        mRedemptionAmount.setVisibility(LinearLayout.GONE);

        supportInvalidateOptionsMenu();
    }

    /**
     * Selects the cart tab which should get the new data when visible
     */
    private void loadCart() {
        // The flag is cleared on any selection attempt, including one that selectFragment skips
        // because cart is already selected.
        if (mShouldRefreshCart) {
            selectFragment(mCartFragment, true, mCarts);

            // Will not need to refresh again until told otherwise
            mShouldRefreshCart = false;
        } else {
            selectFragment(mCartFragment, false, mCarts);
        }
    }

    /**
     * Selects the cert tab which should get the new data when a refresh is pending
     */
    private void loadCert() {
        if (mShouldRefreshCert) {
            selectFragment(mCertFragment, true, mCert);

            // Will not need to refresh again until re-entering redemption or told otherwise
            mShouldRefreshCert = false;
        } else {
            selectFragment(mCertFragment, false, mCert);
        }
    }

    /**
     * Selects the tab the user wishes to see. If aForceReload is set, the
     * fragment will be forced to reload.
     *
     * @param aFragment
     * @param aForceReload
     * @param aTabView
     */
    private void selectFragment(WebViewFragment aFragment, boolean aForceReload, View aTabView) {

        // Picking any tab drops the map first, and removeMap loads deals. If the deals tab is then
        // selected, the check below only logs.
        if (mCurrentFragment instanceof MapFragment) {
            removeMap();
        }

        // Re-clicking the current tab neither reloads nor animates. The force-reload flag is set
        // before loadFragment shows the fragment.
        if (!aTabView.isSelected()) {
            aFragment.setForceReload(aForceReload);

            deselectAllTabs();

            loadFragment(aFragment);
            aTabView.setSelected(true);
        } else {
            Timber.w("Tab[%s] already selected!", getResources().getResourceEntryName(aTabView.getId()));
        }
    }

    /**
     * Deselects all main tabs in one call.
     */
    private void deselectAllTabs() {

        mCarts.setSelected(false);
        mCert.setSelected(false);
        mAccount.setSelected(false);
        mDeals.setSelected(false);
    }

    private void handleHomeButton() {
        Timber.d("handling home button click");
        // Redemption mode is read from the deals fragment here, not from mIsRedemption, to choose
        // the home URL.
        selectTabWithUrl(TabRouter.TAB_DEALS, mDealsFragment.getIsRedemption() ? Web.RED_HOME : Web.BASE_URL);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // First let the fragment handle the back button
            if (!mBackListener.onBackPressed()) {
                // A back press the fragment does not handle asks to leave redemption mode instead
                // of passing to the default handling.
                if (mIsRedemption) {
                    exitClicked();
                } else {
                    // Outside redemption mode the default handling applies, which for back
                    // finishes the activity.
                    consumed = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            consumed = false;
        }

        return consumed;
    }

    @Override
    public void selectTabWithUrl(int aTabId, String aUrl) {
        switch (aTabId) {
            /*
			 * Load URL and select the view based around index of current
			 * RedemptionFragment views.
			 */
            case TabRouter.TAB_DEALS: {
                // Each case loads the URL first and selects without forcing a reload, so an
                // already-selected tab only loads the URL.
                mDealsFragment.reload(aUrl);
                selectFragment(mDealsFragment, false, mDeals);
                break;
            }
            case TabRouter.TAB_CERT: {
                mCertFragment.reload(aUrl);
                selectFragment(mCertFragment, false, mCert);
                break;
            }
            case TabRouter.TAB_CART: {
                mCartFragment.reload(aUrl);
                selectFragment(mCartFragment, false, mCarts);
                break;
            }
            case TabRouter.TAB_ACCOUNT: {
                mAccountFragment.reload(aUrl);
                selectFragment(mAccountFragment, false, mAccount);
                break;
            }
            // Loads the URL into deals, then closes the map back to the deals tab.
            case TabRouter.REMOVE_MAP: {
                mDealsFragment.reload(aUrl);
                removeMap();
                break;
            }
        }
    }

    @Override
    public void selectTab(int aTabId) {
        Timber.d("selectTab(%d)", aTabId);

        switch (aTabId) {
            case TabRouter.TAB_DEALS: {
                selectFragment(mDealsFragment, false, mDeals);
                break;
            }
            case TabRouter.TAB_CERT: {
                loadCert();
                break;
            }
            case TabRouter.TAB_CART: {
                loadCart();
                break;
            }
            case TabRouter.TAB_ACCOUNT: {
                // Account always asks for a forced reload, unlike deals; cert and cart depend on
                // their pending-refresh flags.
                selectFragment(mAccountFragment, true, mAccount);
                break;
            }
            case TabRouter.ADD_MAP: {
                selectMap();
                break;
            }
            case TabRouter.REMOVE_MAP: {
                removeMap();
                break;
            }
        }
    }

    @Override
    public void setRedemptionFlow(boolean aIsRedemption) {
        if (aIsRedemption) {
            enableRedemption();
        } else {
            disableRedemption();
        }
    }

    public class PageTitleInterface {
        @JavascriptInterface
        public void setTitle(final String aTitle) {
            Timber.tag("PageTitleInterface");
            Timber.d("setTitle('%s')", aTitle);

            // JavaScript bridge calls arrive on a WebView background thread, so the toolbar text
            // is updated on the UI thread.
            MainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mTitle.setText(aTitle);
                }
            });
        }
    }

    @Override
    public void updateTitle() {

        // The first script only logs the title to the page console. The second passes the inner
        // HTML of the first saved_title element to the bridge, which sets mTitle.
        if (mCurrentFragment instanceof WebViewFragment) {
            ((WebViewFragment) mCurrentFragment)
                    .getWebView()
                    .loadUrl("javascript: console.log(\"Title: \" + document.getElementsByClassName( \"saved_title\" )[0].innerHTML);");
            ((WebViewFragment) mCurrentFragment)
                    .getWebView()
                    .loadUrl("javascript: window.TitleInterface.setTitle(document.getElementsByClassName( \"saved_title\" )[0].innerHTML);");
        } else {
            Timber.d("mCurrentFragment is '%s', not able to fetch title", mCurrentFragment.getClass().getSimpleName());
        }
    }

    @Override
    public void pageLoaded(String aUrl) {
        // Only page loads from deals or account change the logo here; loads from other tabs are
        // just logged.
        Timber.d("[%s] page loaded: %s", mCurrentFragment.getClass().getSimpleName(), aUrl);

        // Handling view switching when deals page is loading new page
        if (mCurrentFragment.equals(mDealsFragment)) {
            // The logo appears only on the top-level deals URL. Any other deals page hides it and
            // shows the map item only if the URL contains "listing".
            if (aUrl.equals(Web.BASE_URL + Web.DEALS)) {
                Timber.i("TOP-LEVEL Deals");
                mLogo.setVisibility(View.VISIBLE);
            } else {
                Timber.i("SUB-LEVEL Deals");

                mLogo.setVisibility(View.INVISIBLE);
                mShowMapButton = aUrl.contains("listing");

                // Invalidated only for sub-level pages; the top-level branch leaves mShowMapButton
                // as it was.
                supportInvalidateOptionsMenu();
            }

            // Only have to consider if user is logged in
        } else if (mCurrentFragment.equals(mAccountFragment)) {
            // For account, the logo shows only while the user is not authenticated.
            boolean loggedIn = mAccountFragment.isAuthenticated();

            if (loggedIn) {
                Timber.d("User is logged in");
                mLogo.setVisibility(View.INVISIBLE);
            } else {
                Timber.w("User is not logged in");
                mLogo.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void webViewLoaded(WebView aWebView) {
        // Registers the title bridge under TitleInterface, the name the injected scripts use.
        aWebView.addJavascriptInterface(mPageTitleInterface, "TitleInterface");
    }

    @Override
    public void setRefreshCert(boolean aShouldRefreshCert) {
        // Lets a fragment schedule or cancel a forced reload of cert on its next selection through
        // loadCert.
        mShouldRefreshCert = aShouldRefreshCert;
    }

    @Override
    public void setRefreshCart(boolean aShouldRefreshCart) {
        // Lets a fragment schedule or cancel a forced reload of cart on its next selection through
        // loadCart.
        mShouldRefreshCart = aShouldRefreshCart;
    }

    /**
     * Update header title view if it is not the MapFragment.
     */
    public void updateActionBar() {
        // Any current fragment other than the map is asked for its page title through the bridge;
        // while the map is current the title stays unchanged.
        if (!(mCurrentFragment instanceof MapFragment)) {

            ((WebViewFragment) mCurrentFragment)
                    .getWebView()
                    .loadUrl("javascript: window.TitleInterface.setTitle(document.getElementsByClassName( \"saved_title\" )[0].innerHTML);");
        }
    }

    public void reloadListWithLatLong(double aLat, double aLong) {
        // Reloads the deals list for the given coordinates whether or not deals is the current
        // tab.
        if (mDealsFragment != null) {
            mDealsFragment.reloadWithLatLong(aLat, aLong);
        }
    }
}
