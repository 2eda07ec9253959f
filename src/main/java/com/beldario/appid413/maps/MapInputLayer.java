/*
 * Abstract map layer that also listens for map input, for subclasses to implement.
 */
package com.beldario.appid413.maps;

import org.oscim.layers.Layer;

public abstract class MapInputLayer extends Layer implements org.oscim.map.Map.InputListener {
    public MapInputLayer(org.oscim.map.Map map) {
        super(map);
    }
}
