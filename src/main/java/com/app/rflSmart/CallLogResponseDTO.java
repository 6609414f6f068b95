/*
 * Plain holder for one call log record: five text fields and an integer call duration, each
 * exposed through a getter and setter with no checks or conversion, so any value, including null,
 * is stored exactly as given.
 */
package com.app.rflSmart;

public class CallLogResponseDTO {

    private String endTime;
    private String callamount;
    private String originaldestinationalias;
    private String countryname;
    private String starttime;
    /**
     * Only numeric field; the times and the amount above stay as the raw strings they were set to.
     */
    private int callduration;

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getCallamount() {
        return callamount;
    }

    public void setCallamount(String callamount) {
        this.callamount = callamount;
    }

    public String getOriginaldestinationalias() {
        return originaldestinationalias;
    }

    public void setOriginaldestinationalias(String originaldestinationalias) {
        this.originaldestinationalias = originaldestinationalias;
    }

    public String getCountryname() {
        return countryname;
    }

    public void setCountryname(String countryname) {
        this.countryname = countryname;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public int getCallduration() {
        return callduration;
    }

    public void setCallduration(int callduration) {
        this.callduration = callduration;
    }

}
