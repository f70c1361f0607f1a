/*
 * Keeps the current DMX channel values and turns them into a data package with every added filter
 * applied to a copy. It also tells registered callbacks about changes. A write through setChannels
 * runs the onSetChannels hook, copies the values in, rebuilds the package through update, then
 * notifies each callback whose isWillCalled accepts the change. Saving stores the raw channels
 * plus a nested save holding each filter's state, and loading restores both.
 */
package com.jaldanex.dmx.messages.states;

import com.jaldanex.dmx.DMXPackage;
import com.jaldanex.dmx.DataBuilder;
import com.jaldanex.dmx.Logger;
import com.jaldanex.dmx.messages.Message;
import com.jaldanex.dmx.messages.states.modifiers.ChannelModifier;
import com.jaldanex.dmx.messages.states.modifiers.filters.Filter;
import com.jaldanex.programmer.save.Save;
import com.jaldanex.programmer.save.SavedObject;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Дефолтный класс управления каналами
 * Поддерживает обратные вызовы
 * Поддерживает загрузку/сохранения состояния
 */
public class State extends Message implements SavedObject {

    /**
     * Raw, unfiltered values; filters only ever receive a copy of this array.
     */
    protected int[] mChannels;

    protected List<StateCallback> mCallbacks = new LinkedList<>();
    protected List<Filter> mFilters = new LinkedList<>();

    public State(int size) {
        mChannels = new int[size];
        Arrays.fill(mChannels, 0);
    }

    private int[] applyFilter(int... channels) {
        // Without filters the input array is returned as is, which may be mChannels itself. With
        // filters, the first filter gets a copy padded or cut to getSize().
        if (mFilters.size() > 0) {
            channels = Arrays.copyOf(channels, getSize());
            for (Filter filter : mFilters) {
                channels = filter.apply(channels);
            }
        }
        return channels;
    }

    /**
     * True only for an index inside the array whose value is not negative, since negative values
     * mark channels to leave alone.
     */
    public static boolean checkChannel(int channel, int... channels) {
        return channels.length > channel && channel >= 0 && channels[channel] >= 0;
    }

    public boolean addCallback(StateCallback callback) {
        // A new callback is told the current values at once if it accepts start index 0 with the
        // full array, and this happens before it is added to the list.
        if (callback.isWillCalled(0, mChannels))
            callback.onChangeChannels(this, mChannels);
        return mCallbacks.add(callback);
    }

    public boolean addFilter(Filter filter) {
        synchronized (this) {
            return mFilters.add(filter);
        }
    }

    public void clearCallbacks() {
        mCallbacks.clear();
    }

    /**
     * from plus count must not exceed getSize(), or arraycopy throws IndexOutOfBoundsException
     * before the package is rebuilt.
     */
    protected void copyToChannels(int from, int[] arr, int srcPos, int count) {
        System.arraycopy(arr, srcPos, mChannels, from, count);
        update();
    }

    /**
     * Registering the modifier as a callback lets it receive the current values immediately
     * through addCallback.
     */
    public ChannelModifier createChannel(int num) {
        ChannelModifier channel = new ChannelModifier(this, num);
        addCallback(channel);
        return channel;
    }

    @Override
    protected final DMXPackage createPackage() {
        return DataBuilder.getDefault().createDataPackage(applyFilter(getChannels()));
    }

    public int[] getChannels() {

        final int size = getSize();
        // With getSize as defined here, the live array is returned, so writes to it bypass update
        // and callbacks. Only a subclass reporting a smaller size gets a trimmed copy.
        if (mChannels.length > size) {
            return Arrays.copyOf(mChannels, size);
        }
        return mChannels;

    }

    public int getSize() {
        return mChannels.length;
    }

    public void load(int... values) {
        // Only the first min(values, channels) entries are read, and negatives are skipped. For
        // example, {10, -1, 30} on 4 channels sets channels 0 and 2 and keeps 1 and 3.
        for (int i = 0; i < Math.min(values.length, mChannels.length); i++) {
            if (values[i] >= 0) {
                onSetChannels(i, values[i]);
                mChannels[i] = values[i];
            }
        }
        // One rebuild after the whole loop, then callbacks get sender false, start 0 and the
        // values as passed, negatives included.
        update();

        Logger.debug("!Loaded %s", Arrays.toString(values));

        onUpdateState(false, 0, values);
    }

    @Override
    public boolean load(Save save) {
        int[] channels;
        // The saved array must hold at least getSize() values and a filter save must exist;
        // otherwise nothing changes and false is returned.
        if ((channels = save.getIntArray(SaveConsts.KEY_CHANNELS, null)) != null && channels.length >= getSize()) {
            Save filtersSave = save.getSave(SaveConsts.KEY_FILTERS, null);
            if (filtersSave != null) {
                load(channels);
                boolean result = true;
                for (Filter filter : mFilters) {
                    // The filter load runs before the &&, so every filter loads even after one
                    // fails, and the result is false if any failed.
                    result = filter.load(filtersSave) && result;
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Empty hook that runs before values are stored, letting subclasses see a write first.
     */
    protected void onSetChannels(int from, int... arr) {
    }

    public void onUpdateState(Object sender, int from, int[] arr) {
        // Each accepting callback gets the whole live array, not only the changed slice.
        for (StateCallback callback : mCallbacks) {
            if (callback.isWillCalled(from, arr))
                callback.onChangeChannels(sender, mChannels);
        }
    }

    public boolean removeCallback(StateCallback callback) {
        return mCallbacks.remove(callback);
    }

    public Filter removeFilter(int position) {
        synchronized (this) {
            return mFilters.remove(position);
        }
    }

    /**
     * Channel values and the cached package stay unchanged; only filters and callbacks are
     * dropped.
     */
    public void reset() {
        mFilters.clear();
        mCallbacks.clear();
    }

    @Override
    public boolean save(Save save) {

        // The full channel array is stored, regardless of getSize().
        save.putIntArray(SaveConsts.KEY_CHANNELS, mChannels);

        Save filtersSave = save.createSave();
        boolean result = true;
        // После первой ошибки остальные фильтры не сохраняются
        for (Filter filter : mFilters) {
            result = result && filter.save(filtersSave);
        }
        save.putSave(SaveConsts.KEY_FILTERS, filtersSave);
        return result;
    }

    public void setChannel(int num, int value, Object sender) {
        setChannels(sender, num, value);
    }

    public void setChannels(Object sender, int from, int... arr) {

        onSetChannels(from, arr);
        // Hook first, then copy and rebuild, then notify, so callbacks always see the new values
        // and the new package.
        copyToChannels(from, arr, 0, arr.length);
        onUpdateState(sender, from, arr);
    }

    public void update(Save save) {
        if (save.has(SaveConsts.KEY_CHANNELS)) {
            // Unlike load(Save), this applies whichever keys are present, without a length check,
            // and ignores filter load failures.
            load(save.getIntArray(SaveConsts.KEY_CHANNELS, mChannels));
        }

        Save filtersSave = save.getSave(SaveConsts.KEY_FILTERS, null);

        if (filtersSave != null) {
            for (Filter filter : mFilters) {
                filter.load(filtersSave);
            }
        }

    }
}
