/**
 * Capacities of the three lazy image queues of Sprite (Sprite.setQueueSize). Only queue 2 is used,
 * by the level sprites; it holds enough images for one screen of them without rebuilding.
 */
final class Settings
{
    static final int[] queueSizes = {
        16, 16, 256
    };
}
