/*
 * Holds the settings for one capture and streaming session as public, mutable fields with getter
 * and setter pairs: capture mode and source, camera options, audio and video encoder parameters,
 * transcoding output and the streaming endpoint. The TYPE_*, BITRATE_MODE_* and AVCProfile*
 * constants are aliases of Android MediaFormat and MediaCodecInfo values, so they can be passed
 * straight to platform codec APIs. An instance gets its values from the field initializers, from
 * resetToDefault, or from a field-by-field copy of another instance. getVideoWidth and
 * getVideoHeight turn the resolution enum and the orientation into pixel sizes, setUrl derives the
 * port from a URL, and print writes the state to the debug log. The copy constructor shares
 * references such as mediaConnection, externalCamera and videoSupportedRes, so two copies point at
 * the same objects.
 */
package com.norvivex.libcapture;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.norvivex.flex.service.IMediaConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NorvivexCaptureConfig {

	public static final String TAG = "NorvivexCaptureConfig";
    /**
     * Static and not final, so one MLog instance is shared by every config, and replacing it
     * affects all of them; print sends each of its lines through this object's d method.
     */
    public static MLog Log = new MLog(TAG,android.util.Log.VERBOSE);

	/**
	 * Each TYPE_* string is the platform MIME constant itself, so comparing audioFormat or
	 * videoFormat against these works with plain String equality against MediaFormat values.
	 */
	public static final String TYPE_AUDIO_AAC 			= MediaFormat.MIMETYPE_AUDIO_AAC;
	public static final String TYPE_AUDIO_AMR_N 		= MediaFormat.MIMETYPE_AUDIO_AMR_NB;
	public static final String TYPE_AUDIO_AMR_WB 		= MediaFormat.MIMETYPE_AUDIO_AMR_WB;
	public static final String TYPE_AUDIO_FLAC 			= MediaFormat.MIMETYPE_AUDIO_FLAC;
	public static final String TYPE_AUDIO_G711_ALAW 	= MediaFormat.MIMETYPE_AUDIO_G711_ALAW;
	public static final String TYPE_AUDIO_G711_MLAW 	= MediaFormat.MIMETYPE_AUDIO_G711_MLAW;
	public static final String TYPE_AUDIO_MSGSM 		= MediaFormat.MIMETYPE_AUDIO_MSGSM;
	public static final String TYPE_AUDIO_QCELP 		= MediaFormat.MIMETYPE_AUDIO_QCELP;
	public static final String TYPE_AUDIO_VORBIS 		= MediaFormat.MIMETYPE_AUDIO_VORBIS;
	public static final String TYPE_AUDIO_OPUS 			= MediaFormat.MIMETYPE_AUDIO_OPUS;
	public static final String TYPE_AUDIO_RAW 			= MediaFormat.MIMETYPE_AUDIO_RAW;
	public static final String TYPE_AUDIO_MPEG			= MediaFormat.MIMETYPE_AUDIO_MPEG;
	public static final String TYPE_AUDIO_EAC3 			= MediaFormat.MIMETYPE_AUDIO_EAC3;
	public static final String TYPE_AUDIO_AC3 			= MediaFormat.MIMETYPE_AUDIO_AC3;
	
	public static final String TYPE_VIDEO_MPEG4 = MediaFormat.MIMETYPE_VIDEO_MPEG4;
	public static final String TYPE_VIDEO_H263 	= MediaFormat.MIMETYPE_VIDEO_H263;
	public static final String TYPE_VIDEO_AVC 	= MediaFormat.MIMETYPE_VIDEO_AVC; 	 /* H264, по умолчанию */
	public static final String TYPE_VIDEO_VP8 	= MediaFormat.MIMETYPE_VIDEO_VP8;
	public static final String TYPE_VIDEO_RAW 	= MediaFormat.MIMETYPE_VIDEO_RAW;
	public static final String TYPE_VIDEO_MPEG2 = MediaFormat.MIMETYPE_VIDEO_MPEG2;
	public static final String TYPE_VIDEO_HEVC 	= MediaFormat.MIMETYPE_VIDEO_HEVC; 	 /* H265 */
	public static final String TYPE_VIDEO_VP9 	= MediaFormat.MIMETYPE_VIDEO_VP9;

	public static final String TYPE_TEXT_CEA_608 = MediaFormat.MIMETYPE_TEXT_CEA_608;
	public static final String TYPE_TEXT_VTT 	 = MediaFormat.MIMETYPE_TEXT_VTT;

	/**
	 * The value -1 lies outside the EncoderCapabilities modes (CQ 0, VBR 1, CBR 2), so it cannot
	 * be mistaken for a platform mode; it is the default for videoBitrateMode in both the
	 * initializer and resetToDefault.
	 */
	public static final int BITRATE_MODE_ADAPTIVE = -1;
	public static final int BITRATE_MODE_CQ  = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;
	public static final int BITRATE_MODE_VBR = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
	public static final int BITRATE_MODE_CBR = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;		
	
	/**
	 * These profile constants are the CodecProfileLevel values themselves; videoAVCProfile starts
	 * at Baseline and resetToDefault returns it there.
	 */
	public static final int AVCProfileBaseline = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
	public static final int AVCProfileMain 	   = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
	public static final int AVCProfileHigh     = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
	
	public static final int LOG_LEVEL = 2;
	public static final boolean VERBOSE = false;

	/**
	 * Each constant carries an explicit code that does not follow declaration or size order, for
	 * example VR_3840x2160 is 4 while VR_720x576 is 5, so code that stores or transmits a
	 * resolution should use value and forValue, not ordinal(). The pixel sizes come from
	 * getVideoWidth and getVideoHeight, not from this enum.
	 */
	public enum CaptureVideoResolution {
		VR_1920x1080(0),
		VR_1280x720(1),
		VR_720x480(2),
		VR_320x240(3),
		VR_3840x2160(4),
		VR_720x576(5),
		VR_640x480(6),
		VR_352x288(7),
		VR_176x144(8),
		VR_640x360(9),
		VR_720x405(10),
		VR_864x486(11),
		VR_960x540(12),
		VR_4096x2160(13),
		VR_1920x1200(14);
		/**
		 * Filled once by the static block below from values(); the codes are all distinct, so no
		 * entry overwrites another and the map holds all fifteen constants.
		 */
		public static final Map<Integer, CaptureVideoResolution> typesByValue = new HashMap<Integer, CaptureVideoResolution>();

		static {
			for (CaptureVideoResolution type : CaptureVideoResolution.values()) {
				typesByValue.put(type.value, type);
			}
		}

		public final int value;

		private CaptureVideoResolution(int value) {
			this.value = value;
		}

		/**
		 * Looks the code up in typesByValue; forValue(12) returns VR_960x540, while a code with no
		 * constant, such as 15, returns null, so callers must check for null.
		 */
		public static CaptureVideoResolution forValue(int value) {
			return typesByValue.get(value);
		}

		/**
		 * Same result as reading type.value directly; a null argument throws NullPointerException.
		 */
		public static int forType(CaptureVideoResolution type) {
			return type.value;
		}
	}
	/**
	 * Stays null until setVideoSupportedRes runs; the list is stored by reference, not duplicated.
	 */
	public List<CaptureVideoResolution> videoSupportedRes = null;

	/**
	 * Two transcoding paths coded 0 and 1; forValue returns null for any other code, in the same
	 * way as the resolution enum.
	 */
	public enum CaptureTransType {
		VT_HW_DEC(0),
		VT_RND_WND(1);
		public static final Map<Integer, CaptureTransType> typesByValue = new HashMap<Integer, CaptureTransType>();

		static {
			for (CaptureTransType type : CaptureTransType.values()) {
				typesByValue.put(type.value, type);
			}
		}

		public final int value;

		private CaptureTransType(int value) {
			this.value = value;
		}

		public static CaptureTransType forValue(int value) {
			return typesByValue.get(value);
		}

		public static int forType(CaptureTransType type) {
			return type.value;
		}
	}

	/**
	 * The codes act as bit flags tested by isCaptureVideo and isCaptureAudio: VIDEO is bit 0,
	 * AUDIO is bit 1, and ALL is -1, which in two's complement has every bit set and so matches
	 * both. This enum has no lookup map, unlike the others here.
	 */
	public enum CaptureModes {
		PP_MODE_ALL(-1),
		PP_MODE_VIDEO(1),
		PP_MODE_AUDIO(2);
		public final int value;

		CaptureModes(int value) { this.value = value; }
		public int val() { return value; }
	}
	/**
	 * Stored as a raw int, so setCaptureMode accepts any value; 3 also means audio and video,
	 * while 0 means neither.
	 */
	public int captureMode = CaptureModes.PP_MODE_ALL.val();

	/**
	 * Orientation is in degrees, but the size methods compare only against
	 * MC_ORIENTATION_LANDSCAPE, so every value other than 0, not just 90, gives the swapped
	 * portrait sizes.
	 */
	public static final int MC_ORIENTATION_LANDSCAPE = 0;
	public static final int MC_ORIENTATION_PORTRAIT = 90;
	public static final int CAMERA_FACING_BACK = 0;
	public static final int CAMERA_FACING_FRONT = 1;

	/**
	 * The filter codes are distinct powers of two; this class stores cameraFilter as a plain int
	 * and tests none of its bits.
	 */
	public static final int CAMERA_FILTER_NONE = 0;
	public static final int CAMERA_FILTER_FLIP_X = 1;
	public static final int CAMERA_FILTER_CUSTOM_VERTEX_SHADER   = 2;
	public static final int CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER = 4;

	/**
	 * Source codes -1, 1, 2 and 4; print shows the source through forValue, so a code that maps to
	 * no constant is logged as null.
	 */
	public enum CaptureSources {
		PP_MODE_CAMERA(-1),
		PP_MODE_VIRTUAL_DISPLAY(1),
		PP_MODE_SURFACE(2),
		PP_MODE_OFFSCREEN_SURFACE(4);

		public static final Map<Integer, CaptureSources> typesByValue = new HashMap<Integer, CaptureSources>();

		static {
			for (CaptureSources type : CaptureSources.values()) {
				typesByValue.put(type.value, type);
			}
		}

		public final int value;

		CaptureSources(int value) { this.value = value; }
		public static CaptureSources forValue(int value) { return typesByValue.get(value); }
		public int val() { return value; }
	}
	public int captureSource = CaptureSources.PP_MODE_CAMERA.val();
	
	/* camera */
	public boolean isCameraSurfaceOnTop = false;
	public boolean isCameraFlashOn = false;
    public boolean isCaptureContinuePts = false;

	/* streaming */
	public boolean is_streaming = true;
	
	/**
	 * streamingUrl is empty and streamingPort is 0, the int default, until setUrl runs;
	 * resetToDefault changes neither.
	 */
	public String streamingUrl = "";
	public int streamingPort;

	/* Session ID */
	public long norvivexSessionId = -1;
		
	/* IMediaConnection объект интерфейса */
	public IMediaConnection mediaConnection;
	
	/**
	 * Instance arrays of the MIME strings listed above; the copy constructor does not copy them,
	 * and each new instance gets fresh arrays from these initializers.
	 */
	public String[] AudioFormatMC  = { 
										TYPE_AUDIO_AAC,
										
										TYPE_AUDIO_AC3,
										
										TYPE_AUDIO_AMR_N,
										TYPE_AUDIO_AMR_WB,
										
										TYPE_AUDIO_EAC3,
										TYPE_AUDIO_FLAC,
										
										TYPE_AUDIO_G711_ALAW,
										TYPE_AUDIO_G711_MLAW,
										
										TYPE_AUDIO_MPEG,
										
										TYPE_AUDIO_MSGSM,
										TYPE_AUDIO_OPUS,
										TYPE_AUDIO_QCELP,
										
										TYPE_AUDIO_RAW,
										TYPE_AUDIO_VORBIS	};
										
	public String[] VideoFormatMC  = {	
										TYPE_VIDEO_AVC,
										TYPE_VIDEO_H263,
										TYPE_VIDEO_HEVC,
										TYPE_VIDEO_MPEG2,
										TYPE_VIDEO_MPEG4,
										
										TYPE_VIDEO_RAW,
										
										TYPE_VIDEO_VP8,
										TYPE_VIDEO_VP9	};
	public String[] TextFormatMC  = {	
										TYPE_TEXT_CEA_608,
										TYPE_TEXT_VTT	};

	/* camera filters */
	public int cameraFacing = CAMERA_FACING_BACK;
	public int cameraFilter = CAMERA_FILTER_NONE;
	public String cameraCustomVertexShader = "";
	public String cameraCustomFragmentShader = "";

	public boolean is_use_avsync = true;
	/* audio */
	public String audioFormat = TYPE_AUDIO_G711_ALAW;
	/**
	 * The audio initializers here match the values resetToDefault assigns, so a new instance and a
	 * reset one agree; audioFormat, set just above, is the exception because resetToDefault never
	 * touches it.
	 */
	public int audioSamplingRate = 44100;
	public int audioChannels = 2;
	public int audioBitrate = 128;
	public boolean is_audioMute = false;
	/**
	 * Uses the MediaRecorder.AudioSource constant, so audioSource holds a platform audio source
	 * code rather than a value defined in this class.
	 */
	public int audioSource = MediaRecorder.AudioSource.MIC;
	public boolean is_use_audio_sco = false;
	
	/* video */
	public int videoOrientation = MC_ORIENTATION_LANDSCAPE;
	public String videoFormat = TYPE_VIDEO_AVC;
	/**
	 * With the default landscape orientation this resolution gives getVideoWidth 1280 and
	 * getVideoHeight 720.
	 */
	public CaptureVideoResolution videoResolution = CaptureVideoResolution.VR_1280x720;
	public int videoBitrate = 1000;
	public int videoFramerate = 30;
	/**
	 * resetToDefault leaves this field alone, so only this initializer, the copy constructor or
	 * the setter set it.
	 */
	public int videoKeyFrameInterval = 1;
	/**
	 * The source-file fields are set only here: the copy constructor and resetToDefault both leave
	 * them out.
	 */
	public boolean videoUseSrcFile = false;
	public String videoSrcFilePath = "";
	public int videoAVCProfile = AVCProfileBaseline;
	public int videoBitrateMode = BITRATE_MODE_ADAPTIVE;
	
	public int videoMaxLatency = 0;

	public int previewScaleType = 1;

	/* transcoding */
	public boolean is_transcoding = false;
	/**
	 * A fresh config transcodes to 256x144 at 2 frames per second in raw video through VT_HW_DEC;
	 * trans_fps is a double, so fractional rates are allowed.
	 */
	public int trans_width = 256;
	public int trans_height = 144;
	public double trans_fps = 2;
	public String trans_video_format = TYPE_VIDEO_RAW;
	public CaptureTransType trans_type = CaptureTransType.VT_HW_DEC;

	/* Multicast */
	public boolean multicast_enabled = false;
	/**
	 * The multicast fields are neither copied nor reset, and this class has no accessors for them,
	 * so they are read and written only as public fields.
	 */
	public String multicast_ip = "";
	public int multicast_ttl = 1;

	/**
	 * Field initializers run first, then resetToDefault assigns most of the same values again.
	 */
	public NorvivexCaptureConfig() { resetToDefault(); }

	/**
	 * A null argument falls back to resetToDefault. Otherwise the copy is shallow and does not
	 * call resetToDefault, so any field not listed here (the source-file fields, the multicast
	 * settings, the format arrays) keeps its initializer value instead of the source's.
	 */
	public NorvivexCaptureConfig(NorvivexCaptureConfig cfg) {
		if (cfg == null) 
			resetToDefault();
		else {
			this.norvivexSessionId = cfg.norvivexSessionId;
			
			/* audio */
			this.audioSamplingRate = cfg.audioSamplingRate;
			this.audioChannels = cfg.audioChannels;
			this.audioBitrate  = cfg.audioBitrate;
			this.is_audioMute = cfg.is_audioMute;
			this.audioFormat = cfg.audioFormat;
			this.audioSource = cfg.audioSource; 
			this.is_use_audio_sco = cfg.is_use_audio_sco;
			
			/* video */
			this.videoOrientation = cfg.videoOrientation;
			this.previewScaleType = cfg.previewScaleType;

			/* camera */
			this.captureSource = cfg.captureSource; 
			this.captureMode   = cfg.captureMode; 
			this.cameraFacing = cfg.cameraFacing;
			this.cameraFilter = cfg.cameraFilter;
			this.cameraCustomVertexShader = cfg.cameraCustomVertexShader; 
			this.cameraCustomFragmentShader = cfg.cameraCustomFragmentShader; 
			this.isCameraSurfaceOnTop = cfg.isCameraSurfaceOnTop;
            this.isCaptureContinuePts = cfg.isCaptureContinuePts;
			// mediaConnection and externalCamera are copied as references, so both configs use the
			// same connection and camera objects.
			this.mediaConnection = cfg.mediaConnection;
			this.isCameraFlashOn = cfg.isCameraFlashOn;
			this.externalCamera = cfg.externalCamera;
			
			/* стоит ли использовать синхронизацию аудио-видео */
			this.is_use_avsync = cfg.is_use_avsync;
			
			/* streaming */
			this.is_streaming   = cfg.is_streaming;
			this.streamingUrl   = cfg.streamingUrl;
			this.streamingPort  = cfg.streamingPort;

			/* video */
			this.videoFormat    = cfg.videoFormat;
			this.videoResolution= cfg.videoResolution;
			this.videoBitrate   = cfg.videoBitrate;
			this.videoFramerate = cfg.videoFramerate;
			this.videoKeyFrameInterval = cfg.videoKeyFrameInterval;
			this.videoAVCProfile= cfg.videoAVCProfile;
			this.videoBitrateMode = cfg.videoBitrateMode;
			this.videoMaxLatency = cfg.videoMaxLatency;
			// When the source list is null, this copy keeps its own initializer value, which is
			// also null; otherwise both configs share one list, so changes to that list show
			// through both.
			if (cfg.videoSupportedRes != null)
				this.videoSupportedRes = cfg.videoSupportedRes;
			
			this.is_transcoding = cfg.is_transcoding;
			this.trans_width   = cfg.trans_width;
			this.trans_height  = cfg.trans_height;
			this.trans_fps     = cfg.trans_fps;
			this.trans_video_format = cfg.trans_video_format;
			this.trans_type = cfg.trans_type;
		}
	}

	/* Возвращает режим захвата видео/аудио / audio / video / all */
	public int  getCaptureMode() { return captureMode; }
	public void setCaptureMode(int val) { captureMode = val; }

	/* Возвращает источник захвата */
	public int  getCaptureSource() { return captureSource; }
	public void setCaptureSource(int val) { captureSource = val; }
	
	/**
	 * Bitwise test against the mode flags: with captureMode -1 (ALL), -1 & 1 = 1, so this returns
	 * true, and with captureMode 2 (AUDIO), 2 & 1 = 0, so it returns false.
	 */
	public boolean isCaptureVideo() { return (captureMode & CaptureModes.PP_MODE_VIDEO.val()) != 0; }
	public boolean isCaptureAudio() { return (captureMode & CaptureModes.PP_MODE_AUDIO.val()) != 0;	}
	
	public void setCameraSurfaceOnTop(boolean val) { isCameraSurfaceOnTop = val; }
	public boolean isCameraSurfaceOnTop() { return isCameraSurfaceOnTop; }
	
	public void setCameraFlashOn(boolean val) { isCameraFlashOn = val; }
	public boolean isCameraFlashOn() { return isCameraFlashOn; }

    public void setCaptureContinuePts(boolean val) { isCaptureContinuePts = val; }
    public boolean isCaptureContinuePts() { return isCaptureContinuePts; }
	
	public void setStreaming(boolean val) {	is_streaming = val; }
	public boolean isStreaming() { return is_streaming; }

	/**
	 * Starts at -1 and is kept by resetToDefault; only this setter and the copy constructor change
	 * it.
	 */
	public void setNORVIVEXSessionId(long val) { norvivexSessionId = val; }

	public long getNORVIVEXSessionId() { return norvivexSessionId; }
	
	public void setMediaConnection(IMediaConnection val) { mediaConnection = val; }
	
	public IMediaConnection getMediaConnection() { return mediaConnection; }
	
	/**
	 * null means no external camera; print reports only whether this reference is set.
	 */
	public INorvivexExternalCamera	externalCamera;
	public void 					setExternalCamera(INorvivexExternalCamera val) { externalCamera = val; }
	public INorvivexExternalCamera 	getExternalCamera() { return externalCamera; }
	
	public String getUrl() { return streamingUrl; }

	/* Stores the URL and takes the port from it, 5540 when none is given */
	public void setUrl(String url) {
		// The URL is stored before parsing starts, so a null url is stored and then indexOf throws
		// NullPointerException.
		streamingUrl = url;
		int proto_start_pos = streamingUrl.indexOf("://");
		String rest;
		if (0 <= proto_start_pos)
			rest = streamingUrl.substring(proto_start_pos+3);
		else 
			rest = streamingUrl;
		// Searches for the first colon after the scheme: "host:8554/live" leaves "8554/live".
		int port_start_pos = rest.indexOf(':');
		if (0 <= port_start_pos) {
			rest = rest.substring(port_start_pos+1);
			int path_start_pos = rest.indexOf('/');
			// The path is cut only when '/' is at an index above 0, so "8554/live" becomes "8554",
			// while text with no '/' is parsed as it is.
			if (0 < path_start_pos)
				rest = rest.substring(0, path_start_pos);
			// If parsing fails, for example on "host:abc", streamingPort is set to the default
			// 5540.
			try {
				streamingPort = Integer.parseInt(rest);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				streamingPort = 5540; /* default port */
			}
		} 
		else {
			streamingPort = 5540; /* default port */
		}
	}
	
	/**
	 * On a new instance this returns 0 until setUrl has run.
	 */
	public int getPort() {	return streamingPort; }

	public int getCameraFacing() { return cameraFacing; }
	
	public void setCameraFacing(int val) { cameraFacing = val; }
	
	public int getCameraFilter() { return cameraFilter; }
	
	public void setCameraFilter(int val) { cameraFilter = val; }
	
	public String getCameraCustomVertexShader() { return cameraCustomVertexShader; }
	
	public void setCameraCustomVertexShader(String val) { cameraCustomVertexShader = val; }
	
	public String getCameraCustomFragmentShader() { return cameraCustomFragmentShader; }
	
	public void setCameraCustomFragmentShader(String val) { cameraCustomFragmentShader = val; }
	
	/**
	 * Stores the caller's list itself, not a copy of it.
	 */
	public void setVideoSupportedRes(List<CaptureVideoResolution> val) { videoSupportedRes = val; }

	/* Audio */
	public boolean  isAudioMute() {	return is_audioMute; }
	
	public void 	setAudioMute(boolean val) {	is_audioMute = val; }
	
	public boolean  isUseAVSync() {	return is_use_avsync; }
	
	public void 	setUseAVSync(boolean is_use) {	is_use_avsync = is_use; }
	
	public String 	getAudioFormat() { return audioFormat; }
	
	public void 	setAudioFormat(String val) { audioFormat = val; }
	
	public int  	getAudioSamplingRate() { return audioSamplingRate; }
	
	public void 	setAudioSamplingRate(int val) { audioSamplingRate = val; }
	
	public int  	getAudioChannels() { return audioChannels; }
	
	public void 	setAudioChannels(int val) { audioChannels = val; }
	
	public int  	getAudioBitrate() {	return audioBitrate; }
	
	public void 	setAudioBitrate(int val) { audioBitrate = val; }
	
	public int		getAudioSource() { return audioSource; }
	
	public void 	setAudioSource(int val) { audioSource = val; }
	
	public boolean	getAudioSCO() { return is_use_audio_sco; }
	
	public void 	setAudioSCO(boolean val) { is_use_audio_sco = val; }

	/* Video */
	public int  getVideoBitrate() { return videoBitrate; }
	
	public void setVideoBitrate(int val) { videoBitrate = val; }
	
	public int  getVideoFramerate() { return videoFramerate; }
	
	public void setVideoFramerate(int val) { videoFramerate = val; }

	public int  getVideoKeyFrameInterval() { return videoKeyFrameInterval; }
	
	public void setVideoKeyFrameInterval(int val) { videoKeyFrameInterval = val; }

	public int 	getVideoOrientation() { return videoOrientation; }
	
	public void setVideoOrientation(int val) { videoOrientation = val; }
	
	public CaptureVideoResolution getVideoResolution() { return videoResolution; }
	
	public void setVideoResolution(CaptureVideoResolution val) { videoResolution = val; }
	
	/**
	 * Every constant of the enum has a case, and each returns the first number of the name in
	 * landscape and the second one otherwise: VR_1280x720 gives 1280 at orientation 0 and 720 at
	 * 90. A null res throws NullPointerException at the switch.
	 */
	public int getVideoWidth(CaptureVideoResolution res) {
		switch (res) {
			case VR_176x144:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 176  : 144;
			case VR_320x240:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 320  : 240;
			case VR_352x288:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 352  : 288;
			case VR_640x360:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 640  : 360;
			case VR_720x405:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 720  : 405;
			case VR_640x480:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 640  : 480;
			case VR_720x480:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 720  : 480;
			case VR_720x576:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 720  : 576;
			case VR_864x486:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 864  : 486;
			case VR_960x540:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 960  : 540;
			case VR_1280x720:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1280 : 720;
			case VR_1920x1080:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1920 : 1080;
			case VR_3840x2160:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 3840 : 2160;
			case VR_4096x2160:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 4096 : 2160;
			case VR_1920x1200:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1920 : 1200;
			default:
				return 1;
		}
	}
	/**
	 * Uses the current videoResolution and videoOrientation, so both must be set before the width
	 * is read.
	 */
	public int getVideoWidth() {
		return getVideoWidth(videoResolution);
	}

	/**
	 * Mirrors getVideoWidth with the numbers swapped: VR_1920x1080 gives 1080 in landscape and
	 * 1920 in portrait, so width and height always trade places together.
	 */
	public int getVideoHeight(CaptureVideoResolution res) {
		switch (res) {
			case VR_176x144:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 144  : 176;
			case VR_320x240:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 240  : 320;
			case VR_352x288:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 288  : 352;
			case VR_640x360:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 360  : 640;
			case VR_720x405:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 405  : 720;
			case VR_640x480:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 480  : 640;
			case VR_720x480:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 480  : 720;
			case VR_720x576:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 576  : 720;
			case VR_864x486:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 486  : 864;
			case VR_960x540:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 540  : 960;
			case VR_1280x720:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 720  : 1280;
			case VR_1920x1080:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1080 : 1920;
			case VR_3840x2160:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 2160 : 3840;
			case VR_4096x2160:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 2160 : 4096;
			case VR_1920x1200:
				return videoOrientation == MC_ORIENTATION_LANDSCAPE ? 1200 : 1920;
			default:
				return 1;
		}
	}
	/**
	 * Throws NullPointerException if videoResolution has been set to null.
	 */
	public int getVideoHeight() {
		return getVideoHeight(videoResolution);
	}	
	
	public int getVideoAVCProfile() { return videoAVCProfile; }
	public void setVideoAVCProfile(int val) { videoAVCProfile = val; }

	public int getVideoBitrateMode() { return videoBitrateMode; }
	public void setVideoBitrateMode(int val) { videoBitrateMode = val; }

	public int getVideoMaxLatency() { return videoMaxLatency; }
	public void setVideoMaxLatency(int val) { videoMaxLatency = val; }

	public List<CaptureVideoResolution> getVideoSupportedRes() { return videoSupportedRes; }
	
	/* Transcoding */
	public void setTranscoding(boolean val) { is_transcoding = val; }
	public boolean isTranscoding() { return is_transcoding; }

	public void setTransWidth(int val) { trans_width = val; }
	public int  getTransWidth() { return trans_width; }

	public void setTransHeight(int val) { trans_height = val; }
	public int  getTransHeight() { return trans_height; }

	public void setTransFps(double val) { trans_fps = val; }
	public double getTransFps() { return trans_fps; }

	public void   setTransFormat(String val) { trans_video_format = val; }
	public String getTransFormat() { return trans_video_format; }

	public void 	   setTransType(CaptureTransType val) { trans_type = val; }
	public CaptureTransType getTransType() { return trans_type; }

	public void setPreviewScaleType(int val) { previewScaleType = val; }
	public int getPreviewScaleType() { return previewScaleType; }

	/**
	 * Fields left out here keep their current values: audioFormat, captureMode, captureSource,
	 * streamingUrl, streamingPort, norvivexSessionId, videoKeyFrameInterval, the multicast settings
	 * and the source-file fields. mediaConnection and externalCamera are dropped to null.
	 */
	public void resetToDefault() {
		
		/* camera */
		cameraFacing = CAMERA_FACING_BACK;
		// videoSupportedRes is not reset either; the list set earlier survives a reset.
		cameraFilter = CAMERA_FILTER_NONE;
		cameraCustomVertexShader = "";
		cameraCustomFragmentShader = "";
		isCameraSurfaceOnTop = false;
        isCaptureContinuePts = false;

		// A reset detaches the connection and the external camera, so callers must set them again
		// afterwards.
		mediaConnection = null;
		externalCamera = null;
		isCameraFlashOn = false;
		/* audio */
		audioSamplingRate = 44100;
		audioChannels = 2;
		audioBitrate  = 128;
		audioSource = MediaRecorder.AudioSource.MIC;

		/* video */
		videoFormat = TYPE_VIDEO_AVC;
		// Matches the field initializers, so after a reset the default resolution again gives
		// 1280x720 in landscape.
		videoResolution = CaptureVideoResolution.VR_1280x720;

		videoBitrate = 1000;
		videoFramerate = 30;
		videoOrientation = MC_ORIENTATION_LANDSCAPE;
		videoMaxLatency = 0;
		
		is_use_avsync = true;
		is_use_audio_sco = false;
		is_audioMute = false;
		videoAVCProfile = AVCProfileBaseline;
		// Returns the bitrate mode to -1, the value that matches none of the platform modes.
		videoBitrateMode = BITRATE_MODE_ADAPTIVE;
		
		/* streaming */
		is_streaming = true;

		is_transcoding	= false;
		trans_width 	= 256;
		trans_height	= 144;
		trans_fps		= 2;
		trans_video_format = TYPE_VIDEO_RAW;
		trans_type 		   = CaptureTransType.VT_HW_DEC;

		// Same preview scale value as the field initializer.
		previewScaleType = 1;
	}
	
	/**
	 * Reads every value through its getter and writes it with Log.d, between "=>" and "<=" marker
	 * lines; the streaming URL, port, video format and multicast settings are not logged.
	 */
	public void print() {
		Log.d("=>");
		Log.d(TAG + ": ");
		Log.d("  State: isStreaming=" + isStreaming() + " isTranscoding=" + isTranscoding() + " norvivexSessionId=" + norvivexSessionId);

		Log.d("  Source:");
		Log.d("    getCaptureMode="   + getCaptureMode() + " isCaptureVideo=" + isCaptureVideo() + " isCaptureAudio=" + isCaptureAudio());
		// Logs the enum name when the code maps to a constant, and null otherwise.
		Log.d("    getCaptureSource=" + CaptureSources.forValue(getCaptureSource()));
		Log.d("    getVideoOrientation=" + getVideoOrientation());
		Log.d("    getCameraFacing=" + getCameraFacing() + " getCameraFilter=" + getCameraFilter());
		Log.d("    isCameraSurfaceOnTop=" + isCameraSurfaceOnTop());
        Log.d("    isCaptureContinuePts=" + isCaptureContinuePts());

		// Logs only whether an external camera is set, not the camera object itself.
		Log.d("    isExternalCamera=" + (getExternalCamera() != null));
		
		Log.d("  Channels:");
		Log.d("    Main:"); 
		Log.d("      getVideoBitrate=" + getVideoBitrate() + " getVideoBitrateMode=" + getVideoBitrateMode());
		Log.d("      getVideoFramerate=" + getVideoFramerate() + " getVideoKeyFrameInterval=" + getVideoKeyFrameInterval());
		Log.d("      getVideoResolution=" + getVideoResolution());
		Log.d("      getVideoAVCProfile=" + getVideoAVCProfile());
		Log.d("      getVideoMaxLatency=" + getVideoMaxLatency());
		Log.d("  Streaming isStreaming()=" + isStreaming() + ". Actual only in CaptureState.Started");
		Log.d("  Audio:");
		Log.d("    isCaptureAudio=" + isCaptureAudio()); 
		Log.d("    isAudioMute=" + isAudioMute());
		Log.d("    isUseAVSync=" + isUseAVSync());
		Log.d("    getAudioFormat=" + getAudioFormat() + " getAudioSamplingRate=" + getAudioSamplingRate());
		Log.d("    getAudioChannels=" + getAudioChannels() + " getAudioBitrate=" + getAudioBitrate());
		Log.d("    getAudioSource=" + getAudioSource()); 
		Log.d("    getAudioSCO=" + getAudioSCO()); 
		
		Log.d("  Transcoding:"); 
		Log.d("    isTranscoding=" + isTranscoding());
		Log.d("    getTransType=" + getTransType());
		Log.d("    getTransWidth=" + getTransWidth() + " getTransHeight=" + getTransHeight());
		Log.d("    getTransFps=" + getTransFps() + " getTransFormat=" + getTransFormat());
		
		Log.d("<=");
	}
}
