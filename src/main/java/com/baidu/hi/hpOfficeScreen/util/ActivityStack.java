/*
 * Lazily created singleton that keeps contexts in a stack, so callers can ask which one is on top,
 * for example whether a MainActivity is frontmost.
 */
package com.baidu.hi.hpOfficeScreen.util;

import android.content.Context;
import android.support.annotation.Nullable;

import com.baidu.hi.hpOfficeScreen.ui.MainActivity;

import java.util.Stack;

public class ActivityStack {
    private static volatile ActivityStack instance = null;
    private Stack<Context> stack = new Stack<>();

    private ActivityStack() {

    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            // Double-checked locking: the volatile field plus the second null check make
            // concurrent first calls create only one instance.
            synchronized (ActivityStack.class) {
                if (instance == null) {
                    instance = new ActivityStack();
                }
            }
        }
        return instance;
    }

    public void pop() {
        // Unlike peek, this throws EmptyStackException when the stack is empty.
        stack.pop();
    }

    @Nullable
    public Context peek() {
        if (stack.size() > 0) {
            return stack.peek();
        }

        return null;
    }


    public boolean isMainActivityTop() {
        Context context = peek();
        return context != null && context instanceof MainActivity;
    }

    public void push(final Context context) {
        stack.push(context);
    }

    public void remove(final Context context) {
        // Removes the first equal occurrence from anywhere in the stack, not only from the top.
        stack.remove(context);
    }
}
