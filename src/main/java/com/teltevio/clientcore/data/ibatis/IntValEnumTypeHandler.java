/*
 * A MyBatis type handler base that writes an enum as an int column and reads it back, with the
 * conversion pair supplied by each subclass constructor. Writes go through _getVal. Each of the
 * three read paths checks wasNull before converting, and all of them share fromVal, so an unknown
 * stored number surfaces as a SQLException.
 */
package com.teltevio.clientcore.data.ibatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores an enum by its int value (getVal()) instead of its name or ordinal.
 */
public abstract class IntValEnumTypeHandler<E extends Enum<E>> extends BaseTypeHandler<E>
{
	private final ToIntFunction<E> _getVal;
	private final IntFunction<E> _fromValue;

	/** fromValue throws IllegalArgumentException for an unknown value, as the enums' fromValue do. */
	protected IntValEnumTypeHandler(ToIntFunction<E> getVal, IntFunction<E> fromValue)
	{
		_getVal = getVal;
		_fromValue = fromValue;
	}

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, E parameter, JdbcType jdbcType) throws SQLException
	{
		ps.setInt(i, _getVal.applyAsInt(parameter));
	}

	@Override
	public E getNullableResult(ResultSet rs, String columnName) throws SQLException
	{
		// getInt returns 0 for a SQL NULL, so wasNull must be checked after the read to tell a
		// NULL apart from a stored 0. Without that check, a NULL would be converted by
		// fromValue(0).
		int val = rs.getInt(columnName);
		return rs.wasNull() ? null : fromVal(val);
	}

	@Override
	public E getNullableResult(ResultSet rs, int columnIndex) throws SQLException
	{
		int val = rs.getInt(columnIndex);
		return rs.wasNull() ? null : fromVal(val);
	}

	@Override
	public E getNullableResult(CallableStatement cs, int columnIndex) throws SQLException
	{
		int val = cs.getInt(columnIndex);
		return cs.wasNull() ? null : fromVal(val);
	}

	private E fromVal(int val) throws SQLException
	{
		try
		{
			return _fromValue.apply(val);
		}
		catch (IllegalArgumentException e)
		{
			// Wrapping keeps the failure inside the SQLException that the handler methods declare,
			// with the original message and cause kept.
			throw new SQLException(e.getMessage(), e);
		}
	}
}
