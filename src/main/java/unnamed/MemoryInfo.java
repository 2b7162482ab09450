package unnamed;

/** The memory figures Player sizes its buffers by. */
public final class MemoryInfo {
    public final int memoryClass;
    public final long maxMemoryMb;
    public final boolean lowRamDevice;

    public MemoryInfo(int memoryClass, long maxMemoryMb, boolean lowRamDevice) {
        this.memoryClass = memoryClass;
        this.maxMemoryMb = maxMemoryMb;
        this.lowRamDevice = lowRamDevice;
    }
}
