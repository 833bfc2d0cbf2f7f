/*
 * Keeps one lazily created list of model name strings, reached through getInstance, which callers
 * append to and read.
 */
package com.example.phonesensor.Utils;

import java.util.ArrayList;

public class ModelStorage {

    private static ModelStorage instance;
    private ArrayList<String> modelNames ;

    private ModelStorage() {
        modelNames = new ArrayList<>();
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each create an
     * instance.
     */
    public static synchronized ModelStorage getInstance() {
        if (instance == null) {
            instance = new ModelStorage();
        }
        return instance;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it alter the shared state.
     */
    public ArrayList<String> getModelNames() {
        return modelNames;
    }

    public void addModelName(String modelName) {
        this.modelNames.add(modelName);
    }
}
