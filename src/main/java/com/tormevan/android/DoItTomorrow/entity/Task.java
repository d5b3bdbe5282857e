/*
 * Holds one to-do item as nullable boxed fields: text, status, creation and modification times,
 * done and deleted flags, delay, sync id, order with its own timestamp, and a destination with its
 * icon. Gson honours the @Since marks when it is built with a version, and Java serialization
 * checks serialVersionUID. Identity in equals and hashCode comes only from the sync id. The copy
 * constructor and clone both produce field-by-field copies.
 */
package com.tormevan.android.DoItTomorrow.entity;

import com.google.gson.annotations.Since;
import com.tormevan.android.DoItTomorrow.DITSettings;

import java.io.Serializable;

public class Task implements Serializable, Cloneable {

	/**
	 * Java serialization compares this value, so changing it makes Task objects serialized earlier
	 * fail to deserialize.
	 */
	protected static final long serialVersionUID = 20L;
	@Since(1.0)
    protected String content;
    /**
     * Only this field is marked 1.1, so a Gson instance set to version 1.0 skips the status while
     * still reading and writing every other field.
     */
    @Since(1.1)
    protected Integer _status;
    @Since(1.0)
    protected Long created_at;
    @Since(1.0)
    protected Long last_modified;
    @Since(1.0)
    protected Boolean done;
    @Since(1.0)
    protected Long delay;
    @Since(1.0)
    protected String id;
    @Since(1.0)
    protected Integer order;
    @Since(1.0)
    protected Long order_last_modified;
    @Since(1.0)
    protected Boolean deleted;
    @Since(1.0)
    protected String destination;
    @Since(1.0)
    protected String destination_icon;

    /**
     * Leaves every field null; getDone still reports false and isNoticeTask reports false for such
     * a task.
     */
    public Task() {
    }

    public String getName() {
        return content;
    }

    /**
     * Copies every field except deleted, which stays null in the copy. done goes through
     * getDone, so a null done in the source becomes false here.
     */
    public Task(Task task) {
        content = task.getName();
        created_at = task.getDate();
        order = task.getOrder();
        last_modified = task.getUpdatedAt();
        order_last_modified = task.getOrderLastModified();
        done = task.getDone();
        id = task.getSyncId();
        delay = task.getDelay();
        destination = task.getDestination();
        destination_icon = task.getDestinationIcon();
        _status = task.getStatus();
    }

    public void setName(String name) {
        content = name;
    }

    public Integer getStatus() {
        return _status;
    }

    public void setStatus(Integer status) {
        _status = status;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getOrder() {
        return order;
    }


    /**
     * Unboxing a null field would throw, so null is mapped to false here; the raw field can still
     * be null, as toString shows.
     */
    public Boolean getDone() {
        return done == null ? false : done;
    }

    public void setDone(Boolean done) {
        this.done = done;
    }

    public Long getDate() {
        return created_at;
    }

    public void setDate(Long created_at) {
        this.created_at = created_at;
    }

    public Long getUpdatedAt() {
        return last_modified;
    }

    public void setUpdatedAt(Long updated_at) {
        last_modified = updated_at;
    }

    public String getSyncId() {
        return id;
    }

    public void setSyncId(String syncid) {
        id = syncid;
    }

    public Long getDelay() {
        return delay;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }

    public Long getOrderLastModified() {
        return order_last_modified;
    }

    public void setOrderLastModified(Long olm) {
        order_last_modified = olm;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Unlike getDone, this returns the raw field, so callers must expect null.
     */
    public Boolean getDeleted() {
        return deleted;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String url) {
        destination = url;
    }

    public String getDestinationIcon() {
        return destination_icon;
    }

    public void setDestinationIcon(String icon) {
        destination_icon = icon;

    }

    @Override
    public boolean equals(Object newTask) {
        if (this == newTask)
            return true;
        if (!(newTask instanceof Task))
            return false;
        Task nt = (Task) newTask;
        // A task without a sync id equals only itself.
        return id != null && id.equals(nt.getSyncId());
    }


    @Override
    public int hashCode() {
        // Uses only the sync id, matching equals; a null id hashes to 31.
        return 31 + (id == null ? 0 : id.hashCode());
    }

    public boolean isNoticeTask() {
        // A null status returns false before the comparison with DITSettings.TASK_STATUS_NOTICE is
        // reached.
        return _status != null && _status == DITSettings.TASK_STATUS_NOTICE;
    }

    @Override
    public String toString() {
        // Null fields print as "null" even under %d, so a task with no order shows "order:null";
        // the string ends with a newline.
        return String.format("{content: %s,order:%d, done: %s, created_at:%s," +
                        "last_modified:%s,id:%s, destination:%s,destination_icon:%s," +
                        "status:%s ,order_last_modified:%s}\n", content, order, done, created_at,
                last_modified, id, destination, destination_icon, _status,order_last_modified);

    }

    @Override
    public Object clone() {
        Object o = null;
        try {
            // Object.clone copies the field references, and every field is a String or boxed
            // value, so the copy shares those immutable values with the source.
            o = super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return o;
    }

}
