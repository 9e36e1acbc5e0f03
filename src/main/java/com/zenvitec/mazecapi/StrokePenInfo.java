/*
 * Pairs a pen ID with an ink ID, either of which may be null, and gives the pair value equality.
 */
package com.zenvitec.mazecapi;

public class StrokePenInfo {
    private String _penId;
    private String _inkId;

    public StrokePenInfo(String penId, String inkId) {
        _penId = penId;
        _inkId = inkId;
    }
    
    public String getPenID() {
      return _penId;
    }

    public String getInkID() {
      return _inkId;
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) return true;
      if (!(object instanceof StrokePenInfo)) return false;
      StrokePenInfo other = (StrokePenInfo)object;
      // Two IDs match when they are the same reference, or when both are non-null and equal by
      // equals; a null against a non-null value fails.
      if (_penId != other._penId && 
        (_penId == null || other._penId == null || !_penId.equals(other._penId))) return false;
      if (_inkId != other._inkId &&
        (_inkId == null || other._inkId == null || !_inkId.equals(other._inkId))) return false;
      return true;
    }
    
    @Override
    public int hashCode() {
        // A null ID adds 0. Because of the XOR, a pen ID and an ink ID with the same text cancel
        // each other, giving 0.
        int hashCode = 0;
        if (_penId != null) hashCode ^= _penId.hashCode();
        if (_inkId != null) hashCode ^= _inkId.hashCode();
        return hashCode;
    }
}
