package com.beldario.appid413.objects;

/**
 * One picture of a gallery JSON, filled by Gson from the fields of the same names.
 */
public class PicPoi {

    /**
     * Field names must match the JSON keys, so renaming one leaves that value null after parsing.
     */
    private String picture_url;
    private String author;
    private String pictureLicense;
    private String picLink;

    public String getPicture_url() {
        return picture_url;
    }

    public String getAuthor() {
        return author;
    }

    public String getPictureLicense() {
        return pictureLicense;
    }

    public String getPicLink() {
        return picLink;
    }
}
