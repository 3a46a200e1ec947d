// Part of the stand-in for the ActionBarSherlock 3.x support library (android.support.v4.*):
// shows the platform's menus and menu items under the support Menu/MenuItem types, every call
// handed on to the platform object.
package android.support.v4.app;

import android.support.v4.view.Menu;
import android.support.v4.view.MenuItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class SupportMenus {
    private SupportMenus() {
    }

    static Menu wrap(android.view.Menu menu) {
        return (Menu) delegate(Menu.class, menu);
    }

    static MenuItem wrap(android.view.MenuItem item) {
        return (MenuItem) delegate(MenuItem.class, item);
    }

    private static Object delegate(Class<?> type, final Object target) {
        if (type.isInstance(target)) {
            return target;
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
