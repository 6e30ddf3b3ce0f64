/*
 * Stand-in for FragNav's com.ncapdevi.fragnav.FragNavController (tabbed fragment navigation),
 * which no registry serves: called members only. It keeps one fragment stack per tab in the given
 * container; only the selected tab's top fragment is attached.
 */
package com.ncapdevi.fragnav;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FragNavController {
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private int selectedTab = -1;

    /**
     * Unlike FragNav, whose controller shows a starting tab when built, this one attaches nothing:
     * the selected index stays -1 until switchTab, so push, pop and isRootFragment need a
     * switchTab first.
     */
    public FragNavController(FragmentManager fragmentManager, int containerId, List<Fragment> rootFragments) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        for (Fragment root : rootFragments) {
            Stack<Fragment> stack = new Stack<>();
            stack.push(root);
            stacks.add(stack);
        }
    }

    public int getSelectedTabIndex() {
        return selectedTab;
    }

    public Fragment getCurrentFrag() {
        return selectedTab < 0 ? null : stacks.get(selectedTab).peek();
    }

    public boolean isRootFragment() {
        return stacks.get(selectedTab).size() < 2;
    }

    public void switchTab(int index) {
        if (index == selectedTab) return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        if (current != null) ft.detach(current);
        selectedTab = index;
        show(ft, getCurrentFrag());
        ft.commitNow();
    }

    public void push(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.detach(getCurrentFrag());
        stacks.get(selectedTab).push(fragment);
        show(ft, fragment);
        ft.commitNow();
    }

    /** Removes the top fragment of the selected tab; a tab's root stays. */
    public void pop() {
        Stack<Fragment> stack = stacks.get(selectedTab);
        if (stack.size() < 2) return;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(stack.pop());
        show(ft, stack.peek());
        ft.commitNow();
    }

    private void show(FragmentTransaction ft, Fragment fragment) {
        if (fragment.isDetached()) {
            ft.attach(fragment);
        } else if (!fragment.isAdded()) {
            ft.add(containerId, fragment);
        }
    }
}
