/*
 * Contact card payoff built up step by step. Its text fields start as empty strings and its three
 * lists start empty. Emails, phones and addresses are appended one at a time, and phones and
 * addresses only from within the package. The nested entry classes are plain holders whose
 * package-private fields are filled directly. PhoneCallEntry is itself a payoff, so each number
 * also carries the trigger source and reports the phone-call payoff type.
 */
package com.hp.linkreadersdk.payoff.builders;

import com.hp.linkreadersdk.enums.PayoffType;
import com.hp.linkreadersdk.payload.TriggerType;
import com.hp.linkreadersdk.payoff.Address;
import com.hp.linkreadersdk.payoff.Contact;
import com.hp.linkreadersdk.payoff.EmailAddress;
import com.hp.linkreadersdk.payoff.PhoneCall;

import java.util.ArrayList;
import java.util.List;

public class ContactPayoff extends PayoffBase implements Contact {

    private String name = "";
    private String jobTitle = "";
    private String companyName = "";

    private List<EmailAddress> emailAddresses = new ArrayList<>();
    private List<PhoneCall> telephones = new ArrayList<>();
    private List<Address> addresses = new ArrayList<>();
    private String note = "";

    public static class EmailEntry implements EmailAddress {
        String address;
        String type;
        boolean primary;

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public boolean isPrimary() {
            return primary;
        }
    }

    public static class PhoneCallEntry extends PayoffBase implements PhoneCall {
        String phoneNumber;
        /**
         * Starts empty; one number can carry several type labels.
         */
        List<String> types = new ArrayList<>();

        PhoneCallEntry(TriggerType source) {
            super(source);
        }

        @Override
        public String getPhoneNumber() {
            return phoneNumber;
        }

        @Override
        public List<String> getTypes() {
            return types;
        }

        @Override
        public PayoffType getPayoffType() {
            return PayoffType.PHONECALL;
        }
    }

    public static class AddressEntry implements Address {
        String address;
        /**
         * Unlike PhoneCallEntry.types, this has no initial list, so getTypes returns null until
         * something assigns it.
         */
        List<String> types;
        boolean primary;

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public List<String> getTypes() {
            return types;
        }

        @Override
        public boolean isPrimary() {
            return primary;
        }
    }

    public ContactPayoff( TriggerType source ) {
        super(source);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PayoffType getPayoffType()
    {
        return PayoffType.CONTACT;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public void setJobTitle( String jobTitle ) {
        this.jobTitle = jobTitle;
    }

    @Override
    public String getJobTitle() {
        return jobTitle;
    }

    @Override
    public List<PhoneCall> getTelephones() {
        // Returns the internal list itself, so changes a caller makes show up in this payoff.
        return telephones;
    }

    public void setCompanyName( String companyName ) {
        this.companyName = companyName;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    void addTelephone( PhoneCall telephones ) {
        // Appends in order and keeps duplicates; the parameter names a single phone entry despite
        // its plural name.
        this.telephones.add(telephones);
    }

    void addAddress( Address address ) {
        this.addresses.add(address);
    }

    public void addEmailAddress( EmailAddress emailAddress ) {
        // Public, unlike addTelephone and addAddress, so code outside the package can add email
        // entries.
        this.emailAddresses.add(emailAddress);
    }

    @Override
    public List<Address> getAddresses() {
        return addresses;
    }

    @Override
    public List<EmailAddress> getEmailAddresses() {
        return emailAddresses;
    }

    @Override
    public String getNote() {
        return note;
    }

    public void setNote( String note ) {
        this.note = note;
    }

}
