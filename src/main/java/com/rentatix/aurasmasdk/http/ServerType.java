package com.rentatix.aurasmasdk.http;

import com.rentatix.aurasmasdk.annotations.KeepPublicClassMembers;
import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Rentatix Server Types.
 * <p/>
 * <p/>
 * <small>
 * All methods and classes of this package are subject to change without notice.
 * </small>
 */
@KeepPublicClassMembers
public enum ServerType {
    /**
     * DISCOVERY and OAUTH both print as "oauth", but fromString("oauth") returns OAUTH. Only null
     * gives DISCOVERY.
     */
    DISCOVERY( "oauth" ),
    OAUTH( "oauth" ),
    API( "api" ),
    PHONE( "phone" ),
    MATCH( "match" ),
    /**
     * toString returns null for NONE, and fromString maps every unrecognised name here.
     */
    NONE( null );

    private final String name;

    private ServerType( final String name ) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @JsonCreator
    public static ServerType fromString( final String name ) {
        if( name == null ) {
            // On null return DISCOVERY
            return DISCOVERY;
        } else {
            return "oauth".equals( name ) ? OAUTH :
                    "api".equals( name ) ? API :
                            "phone".equals( name ) ? PHONE :
                                    "match".equals( name ) ? MATCH : NONE;
        }
    }
}
