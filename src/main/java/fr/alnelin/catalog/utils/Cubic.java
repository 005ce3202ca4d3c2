package fr.alnelin.catalog.utils;

public class Cubic {
    /**
     * At time 0 this returns start; at time == duration, start + change.
     */
    public static float easeOut(float time, float start, float change, float duration) {
        return change * ((time = time / duration - 1) * time * time + 1) + start;
    }
}
