/*
 * Keeps an offer's validTo and publicationDate as taken at construction; they are the same
 * Calendar objects Offer returns, so mutating one Calendar is seen through both, while calling a
 * setter replaces only that holder's reference.
 */
package com.samsung.samsungupick.models;

import java.util.Calendar;

/**
 * CacheHolder keeps the validity and publication dates of an
 * {@link com.samsung.samsungupick.models.Offer}.
 */
public class CacheHolder {

    private Calendar validTo;

    private Calendar publicationDate;

    public CacheHolder(Offer offer) {
        validTo = offer.getValidTo();
        publicationDate = offer.getPublicationDate();
    }

    public Calendar getValidTo() {
        return validTo;
    }

    public void setValidTo(Calendar validTo) {
        this.validTo = validTo;
    }

    public Calendar getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(Calendar pubDate) {
        this.publicationDate = pubDate;
    }
}
