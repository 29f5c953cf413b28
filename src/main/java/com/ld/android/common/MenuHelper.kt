/*
 * Builds an options menu from the activity's own methods by reflection and sends selected items
 * back to those methods. createMenu must run before onMenu, because it refills the menuHandlers
 * map that onMenu looks items up in. MenuGenerator caches each submenu path, so methods that share
 * a prefix end up in the same submenu.
 */
package com.ld.android.common

import android.app.Activity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import java.lang.reflect.Method

class MenuHelper(internal var activity: Activity) {

    /**
     * Maps each created item to the method it calls; it is cleared and rebuilt on every
     * createMenu.
     */
    internal var menuHandlers = HashMap<MenuItem, Method>()

    // Every activity method named menu_<submenu>_..._<title> becomes a menu item calling that method.
    fun createMenu(menu: Menu): Boolean {
        val start_time = System.currentTimeMillis()

        menuHandlers.clear()
        val generator = MenuGenerator(menu)
        activity.javaClass.declaredMethods.forEach {
            if (it.name.startsWith("menu_")) {
                // Lets private handler methods be invoked later.
                it.isAccessible = true
                val item = generator.applyMenu(it.name.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray())
                menuHandlers[item] = it
            }
        }

        Log.d("ywplatform", "create menu in ${System.currentTimeMillis() - start_time}ms")
        return true
    }

    fun onMenu(item: MenuItem): Boolean {
        val handler = menuHandlers[item]
        if (handler != null) {
            try {
                handler.invoke(activity)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // The item counts as handled even when its method threw.
            return true
        } else {
            return false
        }
    }

    class MenuGenerator(var root: Menu) {
        /**
         * The key is the submenu path joined with "_", e.g. "a_b" for menu_a_b_Title.
         */
        var tree = HashMap<String, Menu>()

        fun getParentMenu(arr: List<String>): Menu {
            if (arr.isEmpty()) return root
            val k = arr.joinToString("_")
            if (tree.containsKey(k)) return tree[k]!!
            val v = arr[arr.size - 1]
            // Builds the parents first, so "a" exists before "a_b" is added under it.
            val parent = getParentMenu(arr.subList(0, arr.size - 1));
            val menu = parent.addSubMenu(v)
            tree[k] = menu
            return menu;
        }

        // Skips the leading "menu" part; the last part is the item title.
        fun applyMenu(arr: Array<String>): MenuItem {
            val target = getParentMenu(arr.toList().subList(1, arr.size - 1))
            return target.add(arr[arr.size - 1])
        }
    }


}
