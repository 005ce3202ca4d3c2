package fr.alnelin.catalog.utils;

public class Cubic {
    /**
     * At time 0 this returns start; at time == duration, start + end.
     */
    public static float easeOut(float time, float start, float end, float duration) {
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }
}
