/*
 * Holds an error code and message as plain settable fields; toString renders them in brackets, so
 * code 3 with message "x" gives Code[3],Message[x].
 */
package com.tormevan.android.DoItTomorrow.sync;

public class SyncError
{
    protected int error_code;
    protected String error_message;

    public int getCode()
    {
        return error_code;
    }

    public String getMessage()
    {
        return error_message;
    }

    public void setCode(int code)
    {
        this.error_code = code;
    }

    public void setMessage(String msg)
    {
        this.error_message = msg;
    }

    @Override
    public String toString()
    {
        return "Code["+error_code+"],Message["+error_message+"]";
    }
}
