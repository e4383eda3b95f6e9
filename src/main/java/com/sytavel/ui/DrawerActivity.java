/*
 * Base for screens that share a toolbar and a navigation drawer. A subclass calls initDrawer after
 * setContentView with its own menu item id, and that call stores the id, wires the toolbar toggle
 * and checks the item. Back closes an open drawer before leaving the screen. Choosing another item
 * finishes this screen and starts the new one, while choosing the screen's own item only closes
 * the drawer.
 */
package com.sytavel.ui;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sytavel.R;
import com.sytavel.ui.contact.ContactActivity;
import com.sytavel.ui.dealer.DealerActivity;
import com.sytavel.ui.home.MainActivity;
import com.sytavel.ui.messages.MessagesActivity;

/**
 * A screen with a toolbar (R.id.toolbar) and the navigation drawer (R.id.drawer_layout,
 * R.id.nav_view), whose menu item is shown checked.
 */
public abstract class DrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener
{

    private int checkedItemId;

    /**
     * Must run after setContentView, because it looks up the toolbar, drawer and navigation view.
     * checkedItemId must be an item of the navigation menu: otherwise findItem returns null and
     * setChecked throws.
     */
    protected void initDrawer(int checkedItemId)
    {
        this.checkedItemId = checkedItemId;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        // Brings the toggle icon in line with the drawer's current open or closed state. Without
        // it, the icon can show the wrong state until the drawer first moves.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().findItem(checkedItemId).setChecked(true);
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Opens the item's screen in place of this one; this screen's own item only closes the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        int id = item.getItemId();
        Class<?> screen = null;

        if (id == R.id.nav_home)
        {
            screen = MainActivity.class;
        }
        else if (id == R.id.nav_message)
        {
            screen = MessagesActivity.class;
        }
        else if (id == R.id.nav_concessionnaire)
        {
            screen = DealerActivity.class;
        }
        else if (id == R.id.nav_contact)
        {
            screen = ContactActivity.class;
        }

        // Example: on DealerActivity, where the checked item is nav_concessionnaire, tapping
        // nav_home starts MainActivity and finishes this screen, while tapping nav_concessionnaire
        // only closes the drawer. An id not listed above leaves screen null and also only closes
        // the drawer.
        if (screen != null && id != checkedItemId)
        {
            startActivity(new Intent(this, screen));
            // Finishing replaces the screen, so moving through the drawer does not stack one
            // drawer screen on top of another.
            finish();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the selection as handled, so the tapped item is shown as selected.
        return true;
    }
}
