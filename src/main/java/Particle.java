/** One point of an Effect: position, velocity (accel is added to dy), frames of life and size. */
public class Particle {
    public int x, y, dx, dy, accel, life, size;
}
