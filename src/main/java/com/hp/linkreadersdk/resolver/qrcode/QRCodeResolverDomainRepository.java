/*
 * Thin wrapper over ActiveAndroid queries on the qrcode_domains table, so callers can save, count,
 * list and clear QRCodeResolverDomain rows through an injectable object.
 */
package com.hp.linkreadersdk.resolver.qrcode;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import javax.inject.Inject;

public class QRCodeResolverDomainRepository {

    @Inject
    public QRCodeResolverDomainRepository(){
        super();
    }

    public void save(QRCodeResolverDomain qrCodeResolverDomain) {
        // The save is subject to the table's unique constraint on url.
        qrCodeResolverDomain.save();
    }

    public int count(){
        return new Select().from(QRCodeResolverDomain.class).count();
    }

    public List<QRCodeResolverDomain> getAll(){
        return new Select().from(QRCodeResolverDomain.class).execute();
    }

    /**
     * Deletes every stored domain without any filter.
     */
    public void deleteAll() {
        new Delete().from(QRCodeResolverDomain.class).execute();
    }
}
