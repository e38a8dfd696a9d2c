/*
 * ActiveAndroid model that stores one QR-code resolver domain URL as a row of the qrcode_domains
 * table, with a unique constraint on url.
 */
package com.hp.linkreadersdk.resolver.qrcode;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "qrcode_domains")
public class QRCodeResolverDomain extends Model {

    @Column(name = "url", unique = true)
    private String url;

    public QRCodeResolverDomain(String url) {
        super();
        this.url = url;
    }
    /**
     * This no-argument constructor lets ActiveAndroid create instances when it loads rows.
     */
    public QRCodeResolverDomain(){
        super();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean isEqual= false;

        // Two domains are equal when their URLs match; any other object is compared with Model's
        // own equals.
        if (object != null && object instanceof QRCodeResolverDomain)
        {
            isEqual = (this.getUrl().equals(((QRCodeResolverDomain) object).getUrl()));
        }
        else
        {
            isEqual = super.equals(object);
        }

        return isEqual;
    }
}
