/*
 * Holds one MainService reference given at construction.
 */
package app.timeset.listener;

import com.hp.controller.MainService;

public class ServiceHolder {

    public MainService service;

    public ServiceHolder(MainService service) {
        this.service = service;
    }
}
