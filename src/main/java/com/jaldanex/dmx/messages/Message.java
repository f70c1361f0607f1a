/*
 * Caches one DMX package built by the subclass. getData builds it on first use and update rebuilds
 * it, both while holding the instance lock.
 */
package com.jaldanex.dmx.messages;

import com.jaldanex.dmx.DMXPackage;

public abstract class Message {

    private DMXPackage mDmxPackage;

    private void updatePackage() {
        synchronized (this) {
            mDmxPackage = createPackage();
        }
    }

    protected abstract DMXPackage createPackage();

    /**
     * Returns the same cached package until update is called, so later changes to the source data
     * stay invisible until then.
     */
    public DMXPackage getData() {
        synchronized (this) {
            // Создаём пакет, если он ещё не создан
            if(mDmxPackage == null) {
               updatePackage();
            }
            // Получаем пакет
            return mDmxPackage;
        }
    }

    public void update() {
        synchronized (this){
            updatePackage();
        }
    }

}
