// Stands in for the host's interface library (c5277_interfaces), which is not to be had.
package c5277_interfaces.instances;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import java.util.HashMap;

public abstract class Instance {

    protected String version;
    /**
     * The instance itself, handed to the receivers it creates.
     */
    protected Instance inst;
    private final LogHandler logHandler;

    /**
     * The stand-in has no use for the host's time delta.
     */
    public Instance(LogHandler _log, long _timeDelta) {
        logHandler = _log;
        inst = this;
    }

    public void log(ELogType _type, String _text) {
        logHandler.log(_type, _text);
    }

    public void log(ELogType _type, String _source, String _text) {
        log(_type, _source + " " + _text);
    }

    public void log(ELogType _type, Exception _ex) {
        log(_type, _ex.toString());
    }

    public abstract EProcResult init(HashMap<Integer, String> _params, ServiceHandler _sh);

    public abstract EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events);

    public abstract EProcResult exec(ECommandType _command, int _channelNum, byte[] _param);

    public abstract EProcResult info(DeviceInfo _info, boolean _uidAddrerssing);

    /**
     * The host's own part of stopping an instance; the stand-in keeps nothing to release.
     */
    public void disable() {
    }
}
