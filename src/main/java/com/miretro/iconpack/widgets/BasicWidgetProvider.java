/*
 * Holds three concrete widget providers that each extend the dashboard BasicWidgetProvider and
 * differ only in the kind string they return: clock, calendar or battery.
 */
package com.miretro.iconpack.widgets;

public abstract class BasicWidgetProvider extends com.miretro.dashboard.widgets.BasicWidgetProvider {

    public static final class Clock extends BasicWidgetProvider {
        @Override
        protected String kind() {
            return "clock";
        }
    }

    public static final class Calendar extends BasicWidgetProvider {
        @Override
        protected String kind() {
            return "calendar";
        }
    }

    public static final class Battery extends BasicWidgetProvider {
        @Override
        protected String kind() {
            return "battery";
        }
    }
}
