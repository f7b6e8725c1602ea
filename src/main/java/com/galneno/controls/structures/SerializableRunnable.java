package com.galneno.controls.structures;

import java.io.Serializable;

public abstract class SerializableRunnable implements Runnable, Serializable {
}
