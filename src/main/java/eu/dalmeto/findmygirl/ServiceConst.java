/*
 * Holds eight distinct int constants, 0 through 7, naming service lifecycle, data and work
 * commands.
 */
package eu.dalmeto.findmygirl;

public class ServiceConst {
        public static final int 
            UNBIND_SERVICE = 0,
            STOP_SERVICE = 1,
            START_SERVICE = 2,
            BIND_SERVICE = 3,
            RECEIVE_DATA = 4,
            START_WORK = 5,
            STOP_WORK = 6,
            IS_STOPPED = 7;
    }
