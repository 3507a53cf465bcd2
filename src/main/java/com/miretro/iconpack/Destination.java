/*
 * Enumerates the app's screens, each with a fixed title that collection screens show as headings
 * or uppercase labels.
 */
package com.miretro.iconpack;

public enum Destination {
    HOME("Home"), APPLY("Apply Icons"), ICONS("Browse Icons"), WALLPAPERS("Wallpapers"), WIDGETS("Widgets"),
    REQUEST("Request Icons"), UPDATES("What's New"), WATCH_FACES("Watch Faces"), ICON_PACKS("Icon Packs"), ABOUT("About / Settings");
    public final String title; Destination(String title) { this.title = title; }
}
