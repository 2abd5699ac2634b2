/*
 * Holds one set of file-type icons as bitmap drawables and maps integer file type codes to them.
 * create loads every icon once from resources, with the pack chosen by ViewerSettings, and
 * getIconDrawable and showIcon then read the loaded fields. After clearIcons those two return or
 * set null until the icons are loaded again. getIconResId is a static path that needs no instance
 * and returns ids from the plain pack. All three mappers test some exact codes first and then the
 * group held in bits 4-7, but each has its own list of cases, so one code can map differently in
 * each.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.bitmapcache.ViewerSettings;

import org.dalvero.zipperplus.R;

public class IconSet {
    /**
     * Public and mutable; every icon field is null until loaded and null again after clearIcons.
     */
    public BitmapDrawable swfIcon;
    public BitmapDrawable imgIcon;
    public BitmapDrawable audioIcon;
    public BitmapDrawable movieIcon;
    public BitmapDrawable pdfIcon;
    public BitmapDrawable apkIcon;
    public BitmapDrawable archiveIcon;
    public BitmapDrawable htmlIcon;
    public BitmapDrawable docIcon;
    public BitmapDrawable defaultIcon;
    /**
     * Used for code 113 in both getIconDrawable and showIcon.
     */
    public BitmapDrawable icon001;
    /**
     * Only showIcon uses torrentIcon, for code 145, and ccIcon, for code 146.
     */
    public BitmapDrawable torrentIcon;
    public BitmapDrawable ccIcon;
    public BitmapDrawable unknownIcon;
    /**
     * Only showIcon uses it, for code 2; getIconDrawable has no folder case.
     */
    public BitmapDrawable folderIcon;

    /**
     * Icons are loaded only here, so the altIconPack choice made at creation stays fixed for the
     * life of this set.
     */
    public static IconSet create(Context context) {
        IconSet set = new IconSet();
        set.loadIcons(context);
        return set;
    }

    /**
     * Returns the loaded drawable for a code without any range check; a code that matches no case,
     * including 2, 145 and 146, gets defaultIcon.
     */
    public BitmapDrawable getIconDrawable(int filetype) {
        if(filetype == 32) {
            // This early check is what gives 32 the swf icon: on the mask path 32 & 0xf0 = 32,
            // which matches no group, and 32 is not among the exact codes tested there.
            return IconSet.this.swfIcon;
        } else {
            // bits 4-7 hold the file type group
            int ft = filetype & 0xf0;
            // Group tests run before the exact checks for 33, 35, 36 and 113. Those checks can
            // still be reached because their masked values, 32, 32, 32 and 112, match no group
            // here. Example: 20 & 0xf0 = 16, so code 20 gets imgIcon.
            if(ft == 16) {
                return IconSet.this.imgIcon;
            } else if(ft == 48) {
                return IconSet.this.audioIcon;
            } else if(ft == 64) {
                return IconSet.this.movieIcon;
            } else if(ft == 80) {
                return IconSet.this.archiveIcon;
            } else if(ft == 96) {
                return IconSet.this.docIcon;
            } else if(filetype == 33) {
                return IconSet.this.pdfIcon;
            } else if(filetype == 35) {
                return IconSet.this.apkIcon;
            } else if(filetype == 36) {
                return IconSet.this.htmlIcon;
            } else if(filetype == 113) {
                return IconSet.this.icon001;
            } else {
                return IconSet.this.defaultIcon;
            }
        }
    }

    /**
     * Package-private; reads from the given context's resources and overwrites any icons already
     * held.
     */
    void loadIcons(Context context) {
        // altIconPack picks the "__2" resource variants, and every field is assigned in either
        // branch. Each cast throws ClassCastException if a resource does not resolve to a bitmap
        // drawable.
        if(ViewerSettings.getInstance().altIconPack) {
            swfIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_swf_icon__2);
            imgIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_img_icon__2);
            audioIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_audio_icon__2);
            movieIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_movie_icon__2);
            pdfIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_pdf_icon__2);
            apkIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_apk_icon__2);
            archiveIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_archive_icon__2);
            htmlIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_html_icon__2);
            docIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_doc_icon__2);
            icon001 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_001_icon__2);
            torrentIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_torrent_icon__2);
            ccIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_cc_icon__2);
            folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic__2);

            defaultIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_default_icon__2);

            unknownIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon__2);
        } else {
            swfIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_swf_icon);
            imgIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_img_icon);
            audioIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_audio_icon);
            movieIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_movie_icon);
            pdfIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_pdf_icon);
            apkIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_apk_icon);
            archiveIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_archive_icon);
            htmlIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_html_icon);
            docIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_doc_icon);
            icon001 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_001_icon);
            torrentIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_torrent_icon);
            ccIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_cc_icon);
            folderIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_basic);

            defaultIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_default_icon);

            unknownIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.file_unknow_icon);
        }
    }

    /**
     * Releases this set's references to the drawables, so getIconDrawable and showIcon yield null
     * until loadIcons runs again.
     */
    public void clearIcons() {
        swfIcon = null;
        imgIcon = null;
        audioIcon = null;
        movieIcon = null;
        pdfIcon = null;
        apkIcon = null;
        archiveIcon = null;
        htmlIcon = null;
        docIcon = null;
        defaultIcon = null;
        icon001 = null;
        torrentIcon = null;
        ccIcon = null;
        unknownIcon = null;
        folderIcon = null;
    }

    /**
     * Sets the icon for a code on the view. Unlike getIconDrawable, it handles codes 2, 145 and
     * 146 and maps group 128 to the archive icon. A null view throws NullPointerException.
     */
    public void showIcon(ImageView imgView, int filetype) {
        switch(filetype) {
            case 2:
                imgView.setImageDrawable(folderIcon);
                break;

            case 32:
                imgView.setImageDrawable(swfIcon);
                break;

            case 33:
                imgView.setImageDrawable(pdfIcon);
                break;

            case 35:
                imgView.setImageDrawable(apkIcon);
                break;

            case 36:
                imgView.setImageDrawable(htmlIcon);
                break;

            case 145:
                imgView.setImageDrawable(torrentIcon);
                break;

            case 113:
                imgView.setImageDrawable(icon001);
                break;

            case 146:
                imgView.setImageDrawable(ccIcon);
                break;

            default:
                // bits 4-7 hold the file type group
                switch(filetype & 0xf0) {
                    // Example: 150 is not an exact case, and 150 & 0xf0 = 144 matches no group, so
                    // the view gets defaultIcon; 130 & 0xf0 = 128 gives archiveIcon.
                    case 16:
                        imgView.setImageDrawable(imgIcon);
                        break;
                    case 48:
                        imgView.setImageDrawable(audioIcon);
                        break;
                    case 64:
                        imgView.setImageDrawable(movieIcon);
                        break;
                    case 80:
                    case 128:
                        imgView.setImageDrawable(archiveIcon);
                        break;
                    case 96:
                        imgView.setImageDrawable(docIcon);
                        break;
                    // Codes 0 to 15 other than 2 mask to 0 and land here.
                    default:
                        imgView.setImageDrawable(defaultIcon);
                }
        }
    }

    /**
     * Always returns the plain resource ids, whatever altIconPack is, and needs no loaded icons.
     * Codes 35 and 113 have no exact case here and fall to the default icon.
     */
    public static int getIconResId(int filetype) {
        // 0 is only the starting value; every path assigns a real id before returning.
        int iconId = 0;
        switch(filetype) {
            case 2:
                iconId = R.drawable.folder_basic;
                break;
            case 33:
                iconId = R.drawable.file_pdf_icon;
                break;
            case 32:
                iconId = R.drawable.file_swf_icon;
                break;
            case 36:
                iconId = R.drawable.file_html_icon;
                break;
            case 145:
                iconId = R.drawable.file_torrent_icon;
                break;
            case 146:
                iconId = R.drawable.file_cc_icon;
                break;

            default:
                // bits 4-7 hold the file type group
                switch(filetype & 0xf0) {
                    // The groups are listed in a different order than in showIcon, but no masked
                    // value can match two groups, so the order does not change the result.
                    case 96:
                        iconId = R.drawable.file_doc_icon;
                        break;
                    // Group 48 shares the movie icon here, whereas showIcon and getIconDrawable
                    // give it audioIcon.
                    case 48:
                    case 64:
                        iconId = R.drawable.file_movie_icon;
                        break;
                    case 16:
                        iconId = R.drawable.file_img_icon;
                        break;
                    case 80:
                    case 128:
                        iconId = R.drawable.file_archive_icon;
                        break;
                    default:
                        iconId = R.drawable.file_default_icon;
                }
                break;
        }
        return iconId;
    }

}
