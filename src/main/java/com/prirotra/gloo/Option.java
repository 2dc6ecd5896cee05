/*
 * Pairs a display name and data string with its backing GlooDevice and sorts options by name.
 */
package com.prirotra.gloo;

/**
 * Named option backed by a device
 */
public class Option implements Comparable<Option>{
	    private String name;
       private String data;
        private String path;
        
        private GlooDevice backingDevice;


        public Option(String name, String data, GlooDevice device) {
                this.name = name;
                this.data = data;
                this.backingDevice = device;
        }

        public String getName() {
                return name;
        }

        public String getData() {
                return data;
        }

        public GlooDevice getBackingDevice()
        {
                return backingDevice;
        }

        @Override
        public int compareTo(Option other) {
                // Names are compared case-insensitively; a null name on this side throws
                // IllegalArgumentException, and the other option's name must not be null.
                if(this.name != null)
                        return this.name.toLowerCase().compareTo(other.getName().toLowerCase()); 
                else 
                        throw new IllegalArgumentException();
        }
}
