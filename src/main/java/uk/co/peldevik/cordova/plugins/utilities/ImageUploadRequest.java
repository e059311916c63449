/*
 * Holds one pending image pick: the page's upload id, its options as JSON text, and an expiry
 * counter for pruneFUState.
 */
package uk.co.peldevik.cordova.plugins.utilities;

import java.io.Serializable;

public class ImageUploadRequest implements Serializable
{
    public int fu_id;
    public String options;
    public int serialize_count = 0;

    public ImageUploadRequest(int fu_id, String options)
    {
        this.fu_id = fu_id;
        this.options = options;
        this.serialize_count = 0;
    }
}
