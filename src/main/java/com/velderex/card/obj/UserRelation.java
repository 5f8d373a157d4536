/*
 * Holds one contact linked to a user, given as a call name, name, mobile and image that are set
 * only in the constructor. It formats these for display and logging.
 */
package com.velderex.card.obj;

import com.velderex.card.utils.Constants;
import com.velderex.card.utils.ImageUtil;

public class UserRelation implements Constants {

    private String callName;
    private String name;
    private String mobile;
    private String image;

    public UserRelation(String callName, String name, String mobile, String image) {
        this.callName = callName;
        this.name = name;
        this.mobile = mobile;
        this.image = image;
    }

    public String getCallName() {
        return callName;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getImage() {
        return image;
    }

    /**
     * Builds the URL from the stored image with the "_200x200" variant.
     */
    public String getShowImage() {
        return ImageUtil.getImageUrl(image, "_200x200");
    }

    public String getShowName() {
        return "[" + callName + "] " + name;
    }

    /**
     * Unlike getShowName, there is no space after the bracket and the mobile is added, so "X",
     * "Y", "123" gives "[X]Y(123)".
     */
    public String toString() {
        return "[" + callName + "]" + name + "(" + mobile + ")";
    }
}
