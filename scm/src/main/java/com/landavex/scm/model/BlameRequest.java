/*
 * Collects the line numbers to blame, grouped by file path. add appends a line to the path's list,
 * keeping duplicates and insertion order. sortLines sorts every list in place, so add(p,5) then
 * add(p,2) gives [5,2] before sorting and [2,5] after. getItems exposes the live map.
 */
package com.landavex.scm.model;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A class which represents a 'blame' request for a file in one version control system.
 */
public final class BlameRequest
{
    private final Map<String, List<Integer>> m_pathToLineNumbers = new THashMap<>();

    public void add(String path, int line)
    {
        assert path != null && path.length() > 0 : "Parameter 'path' of method 'add' must not be empty";

        List<Integer> lines = m_pathToLineNumbers.get(path);
        if (lines == null)
        {
            lines = new ArrayList<>(1);
            m_pathToLineNumbers.put(path, lines);
        }

        lines.add(line);
    }

    public void sortLines()
    {
        for (Map.Entry<String, List<Integer>> next : m_pathToLineNumbers.entrySet())
        {
            Collections.sort(next.getValue());
        }
    }

    public Map<String, List<Integer>> getItems()
    {
        return m_pathToLineNumbers;
    }

    public boolean isEmpty()
    {
        return m_pathToLineNumbers.isEmpty();
    }
}
