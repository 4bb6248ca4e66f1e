package android.support.v4.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's Fragment under the shrunk name the app's code uses; no
 * registry serves a class of that name. It extends the platform Fragment and hands each shrunk
 * member on to the platform one. The shrunk members never call back into the platform methods
 * that call them, so an override calling super does not loop.
 */
public class g extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** The fragment's view, as onCreateView. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    /** A result for a request this fragment started, as onActivityResult. */
    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** startActivityForResult. */
    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /** The fragment's Context: its Activity, as getContext gives only from API 23. */
    public Context m() {
        return getActivity();
    }

    /** getActivity. */
    public Activity o() {
        return getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        w();
    }

    /** Runs after onResume. */
    public void w() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        y();
    }

    /** Runs after onDestroy. */
    public void y() {
    }
}
