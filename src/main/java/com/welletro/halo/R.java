package com.welletro.halo;

public final class R {

    public static final class string {    	
    	public static int app_name = 0x7f020000;
    	public static int hello_world = 0x7f020001;
    	public static int menu_settings = 0x7f020002;
    	
    	// Configuration input file path
    	public static int conf_file_path = 0x7f020003;
    }

    public static final class attr {
    	
    }
}
