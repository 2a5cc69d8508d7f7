/*
 * Launches Audio309391 with the cache service bindable and settles the app. It then prints the
 * title and walks the view tree from root, printing each visible view's class, its laid-out size
 * and any text.
 */
package com.zenraria.sholawatnabi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would: the launcher activity in Robolectric, with AndroidSystem
 * running the services it asks for, then prints what the screen shows. Run by the README's
 * start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        final AndroidSystem system = new AndroidSystem();
        system.bindable(AudioCacheService.class);
        final Activity activity = Robolectric.buildActivity(Audio309391.class).setup().get();
        system.settle();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.findViewById(R.id.root), "");
    }

    private static void print(View view, String indent) {
        // A hidden view ends the walk for its whole subtree, so children of a GONE group are never
        // printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Subclasses of TextView, such as buttons, print their text as well.
        final String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
