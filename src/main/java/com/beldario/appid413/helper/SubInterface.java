/*
 * Declares two no-argument callbacks, loadLeftMenu and setActionBarTitle, that every implementer
 * must supply.
 */
package com.beldario.appid413.helper;

public interface SubInterface {

    public void loadLeftMenu();

    public void setActionBarTitle();
}
