package com.beldario.appid413.start;

/**
 * One pop-up promo. type: 0 store page of target, 1 share target, 2 open the link target,
 * 4 premium, 5 this app's store page.
 */
public class PopUpItem {

    public final String title;
    public final String text;
    public final String target;
    /**
     * No type 3 is listed, and the value is not checked here, so any int is accepted.
     */
    public final int type;
    public final int icon;
    public final int bigImage;
    public final int backgroundColor;

    /**
     * All fields are final, so a changed promo needs a new item.
     */
    public PopUpItem(String title, String text, String target, int type, int icon, int bigImage, int backgroundColor) {
        this.title = title;
        this.text = text;
        this.target = target;
        this.type = type;
        this.icon = icon;
        this.bigImage = bigImage;
        this.backgroundColor = backgroundColor;
    }
}
