package com.solderio.egg.manager;

/**
 * Events posted through EventManager. Each carries one object set with setData.
 */
public class EventConst {

    public static class Event<T extends Event<T>> {
        private Object data;

        @SuppressWarnings("unchecked")
        public T setData(Object data) {
            this.data = data;
            return (T) this;
        }

        public Object getData() {
            return data;
        }
    }

    /** Data is the Bluetooth action string. */
    public static class BluetoothStateChangeEvent extends Event<BluetoothStateChangeEvent> {
    }

    /** Data is a temperature reading as a string, such as "37.0". */
    public static class DataEvent extends Event<DataEvent> {
    }

    public static class ChildChangeEvent extends Event<ChildChangeEvent> {
    }
}
