/*
 * Holds immutable settings for initYlsSDK, built through a Builder. The root folder is required by
 * the Builder constructor and every other option has a default, so build can be called right after
 * construction. The constructor copies each Builder field once, so later changes to the Builder do
 * not reach a config that was already built.
 */
package com.jaltalin.linkus.service.base;

import android.text.TextUtils;

public class YlsInitConfig {
    
    private final String ylsPath;
    private final String codeC;
    private final boolean agc;
    private final boolean nc;
    private final boolean ec ;
    private final boolean supportCallWaiting;
    private final String key;
    /**
     * Null means no override, and initYlsSDK then detects tablet status from the device itself.
     */
    private final Boolean pad;
    
    public YlsInitConfig(Builder builder){
        ylsPath = builder.ylsPath;
        codeC = builder.codeC;
        agc = builder.agc;
        nc = builder.nc;
        ec = builder.ec;
        supportCallWaiting = builder.supportCallWaiting;
        key = builder.key;
        pad = builder.pad;
    }
    
    public boolean getAgc() {
        return agc;
    }
    
    public String getCodeC() {
        // Null and empty both become an empty string, so callers never receive null.
        if(TextUtils.isEmpty(codeC)){
            return "";
        }
        return codeC;
    }
    
    public String getKey() {
        return key;
    }
    
    public boolean getNc() {
        return nc;
    }
    
    public Boolean getPad() {
        return pad;
    }
    
    public String getYlsPath() {
        return ylsPath;
    }
    
    public boolean isEc() {
        return ec;
    }
    
    public boolean isSupportCallWaiting() {
        return supportCallWaiting;
    }
    
    public static class Builder {

        private final String ylsPath;
        private String codeC;
        /**
         * AGC, noise and echo control default to on and call waiting to off, the same values
         * initYlsSDK uses when no config is given.
         */
        private boolean agc = true;
        private boolean nc = true;
        private boolean ec = true;
        private boolean supportCallWaiting = false;
        /**
         * Stays null unless key is called; initYlsSDK hands it straight to DatabaseManager.
         */
        private String key = null;
        private Boolean pad = null;

        public Builder(String ylsPath) {
            this.ylsPath = ylsPath;
        }

        public Builder codeC(String value) {
            this.codeC = value;
            return this;
        }
        public Builder agc(boolean value) {
            this.agc = value;
            return this;
        }
        public Builder nc(boolean value) {
            this.nc = value;
            return this;
        }
        public Builder ec(boolean value) {
            this.ec = value;
            return this;
        }
        public Builder supportCallWaiting(boolean value) {
            this.supportCallWaiting = value;
            return this;
        }
        public Builder key(String value) {
            this.key = value;
            return this;
        }
        public Builder setPad(Boolean value) {
            this.pad = value;
            return this;
        }
        public YlsInitConfig build() {
            return new YlsInitConfig(this);
        }
    }

}
