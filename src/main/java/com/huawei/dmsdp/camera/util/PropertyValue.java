/*
 * Wraps one string so that setPropertyValue notifies listeners through PropertyChangeSupport under
 * the name "propertyValue".
 */
package com.huawei.dmsdp.camera.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * 被观察的属性值：值变化时通知已注册的监听
 */
public class PropertyValue {
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private String propertyValue;

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public void setPropertyValue(String newValue) {
        String oldValue = propertyValue;
        propertyValue = newValue;
        // Listeners run synchronously on the caller's thread. No event fires when the old and new
        // values are equal and non-null, but a change from null to null still fires.
        changeSupport.firePropertyChange("propertyValue", oldValue, newValue);
    }
}
