package com.dorrobex.audio.zhaofei;

public final class R {
    
    public static final class attr {
		public static final int fineness = 0x7f01001f;
        public static final int lineSpeed = 0x7f010018;
        public static final int maxVolume = 0x7f01001c;
        public static final int middleLine = 0x7f010015;
        public static final int middleLineHeight = 0x7f010016;
        public static final int rectInitHeight = 0x7f01001b;
        public static final int rectSpace = 0x7f01001a;
        public static final int rectWidth = 0x7f010019;
        public static final int sensibility = 0x7f01001e;
        public static final int viewMode = 0x7f01001d;
        public static final int voiceLine = 0x7f010017;
    }
    public static final class id {
        public static final int five=0x7f0b000c;
        public static final int four=0x7f0b000d;
        public static final int line=0x7f0b000a;
        public static final int one=0x7f0b000e;
        public static final int rect=0x7f0b000b;
        public static final int three=0x7f0b000f;
        public static final int two=0x7f0b0010;
        public static final int voiceLineactivity=0x7f0b00a4;
    }
    public static final class layout {
        public static final int mo_voiceline_view=0x7f030018;
    }
    public static final class string {
        public static final int app_name=0x7f06006f;
    }
    public static final class styleable {
        public static final int voiceView_fineness = 0x0a;
        public static final int voiceView_lineSpeed = 0x03;
        public static final int voiceView_maxVolume = 0x07;
        public static final int voiceView_middleLine = 0x00;
        public static final int voiceView_middleLineHeight = 0x01;
        public static final int voiceView_rectInitHeight = 0x06;
        public static final int voiceView_rectSpace = 0x05;
        public static final int voiceView_rectWidth = 0x04;
        public static final int voiceView_sensibility = 0x09;
        public static final int voiceView_viewMode = 0x08;
        public static final int voiceView_voiceLine = 0x02;
        public static final int[] voiceView = { 0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b, 0x7f01001c, 0x7f01001d, 0x7f01001e, 0x7f01001f };
	}
}
