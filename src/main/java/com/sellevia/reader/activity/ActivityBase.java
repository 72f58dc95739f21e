/*
 * Base activity that builds a popup menu from hooks subclasses override: an anchor view passed to
 * show, the item labels, and a header view passed to setAnchorView. The activity itself is the
 * popup's listener, so selection and dismissal reach onItemSelected and onDismiss, which do
 * nothing here.
 */
package com.sellevia.reader.activity;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.sellevia.reader.app.ApplicationQReader;
import com.sellevia.reader.dao.DaoSession;

import java.util.ArrayList;

import unnamed.PopupMenu;

public class ActivityBase extends FragmentActivity implements PopupMenu.Listener {
    protected FragmentManager fragmentManager;
    protected PopupMenu popupMenu;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getFragmentManager();
    }

    @Override
    public void onItemSelected(int position) {
    }

    @Override
    public void onDismiss() {
    }

    protected View getMenuAnchor() {
        return null;
    }

    protected ArrayList<String> getMenuItems() {
        return null;
    }

    protected View getMenuHeaderView() {
        return null;
    }

    protected DaoSession getDaoSession() {
        return ApplicationQReader.getInstance().getDaoSession();
    }

    /**
     * No popup is created when the anchor is null or the item list is null or empty; getMenuItems
     * is called again for each check and for setItems.
     */
    protected void showPopupMenu() {
        View v = getMenuAnchor();

        if (v == null) return;

        if (getMenuItems() == null || getMenuItems().size() == 0) {
            return;
        }

        popupMenu = new PopupMenu(this, this);
        popupMenu.setItems(getMenuItems());

        View anchor = getMenuHeaderView();
        if (anchor != null) {
            popupMenu.setAnchorView(anchor);
        }
        popupMenu.show(v);
    }
}
