package com.telbevio.bigcontacts;

/**
 * One entry of MyService.callList: a call (type "1" missed, "2" outgoing) or a message, with the
 * number, the person's name ("?" when unknown), the body, the dates (newest first, one a line)
 * and how many times it came.
 */
public class SMSData {

    private String number;
    private String person;
    private String body;
    private String date;
    private String type;
    private int counter;

    public SMSData(String number, String person, String body, String date, String type, int counter) {
        this.number = number;
        this.person = person;
        this.body = body;
        this.date = date;
        this.type = type;
        this.counter = counter;
    }

    public String getNumber() {
        return number;
    }

    public String getPerson() {
        return person;
    }

    public String getBody() {
        return body;
    }

    public String getDate() {
        return date;
    }
    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public int getCounter() {
        return counter;
    }
    public void incCounter() {
        counter++;
    }
}
