/*
 * Gathers the attributes of each "obsolete" element from a SAX parse into five parallel lists with
 * one entry per element, so index k in every list describes the same element. An attribute the
 * element lacks is stored as null, which keeps the lists the same length.
 */
package com.google.android.vending.expansion.downloader_impl;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class UpgradeXMLHandler extends DefaultHandler {
    public final ArrayList<String> upgradeVersionCode = new ArrayList<String>();
    public final ArrayList<String> upgradeVersionName = new ArrayList<String>();
    public final ArrayList<String> upgradeURL = new ArrayList<String>();
    public final ArrayList<String> upgradeFrequency = new ArrayList<String>();
    public final ArrayList<String> upgradeMessage = new ArrayList<String>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Matches on qName: the launcher's parser is not namespace-aware, so localName is empty.
        if (qName.equals("obsolete")) {
            this.upgradeVersionCode.add(attributes.getValue("versionCode"));
            this.upgradeVersionName.add(attributes.getValue("versionName"));
            this.upgradeURL.add(attributes.getValue("upgradeURL"));

            // "frequency" wins when both attributes exist; "nag" is read only when frequency is
            // missing, and null is stored if neither is present.
            String freq = attributes.getValue("frequency");
            if (freq == null) {
                freq = attributes.getValue("nag");
            }

            this.upgradeFrequency.add(freq);
            this.upgradeMessage.add(attributes.getValue("message"));
        }
    }
}
