/*
 * Carries one message between components: a payload, an extra-info object, the sender's id and
 * name, and a trigger event string that receivers compare against to choose what to do. All five
 * fields start as empty strings, so a default-built instance returns "" rather than null from
 * every getter until a setter stores something else.
 */
package com.zentetix.miacore.components.models;

import android.util.Log;

public class MessageModel {
    private Object message = "";
    private Object extra_info = "";
    private String sender_component_id = "";
    private String sender_component_name = "";
    private String trigger_event = "";

    public MessageModel() {
    }

    /**
     * The sender id and name are left empty here and must be set through their setters.
     */
    public MessageModel(Object message, Object extra_info, String trigger_event) {
        this.message = message;
        this.extra_info = extra_info;
        this.trigger_event = trigger_event;
    }

    public String getSender_component_id() {
        return sender_component_id;
    }

    public void setSender_component_id(String sender_component_id) {
        this.sender_component_id = sender_component_id;
    }

    public String getSender_component_name() {
        return sender_component_name;
    }

    public void setSender_component_name(String sender_component_name) {
        this.sender_component_name = sender_component_name;
    }

    public String getTrigger_event() {
        return trigger_event;
    }

    public void setTrigger_event(String trigger_event) {
        this.trigger_event = trigger_event;
    }

    public Object getMessage() {
        return message;
    }

    public void setMessage(Object message) {
        this.message = message;
    }

    public Object getExtra_info() {
        return extra_info;
    }

    public void setExtra_info(Object extra_info) {
        this.extra_info = extra_info;
    }

    @Override
    public String toString() {
        // Labels and values are joined with no separators between the pairs.
        return "message : " + message + "extra_info : " + extra_info + "sender_component_id : " + sender_component_id + "sender_component_name : "
                + sender_component_name + "trigger_event : " + trigger_event ;
    }

    public void print() {
        // The log tag is the runtime simple class name, so a subclass logs under its own name.
        Log.d(getClass().getSimpleName(), this.toString());
    }
}
