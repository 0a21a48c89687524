package com.teltevio.clientcore.data.ibatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores an enum by its int value (getVal()) instead of its name or ordinal.
 */
public abstract class IntValEnumTypeHandler<E extends Enum<E>> extends BaseTypeHandler<E>
{
	private final E[] _values;

	protected IntValEnumTypeHandler(E[] values)
	{
		_values = values;
	}

	protected abstract int getVal(E item);

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, E parameter, JdbcType jdbcType) throws SQLException
	{
		ps.setInt(i, getVal(parameter));
	}

	@Override
	public E getNullableResult(ResultSet rs, String columnName) throws SQLException
	{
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
		for (E item : _values)
		{
			if (getVal(item) == val)
				return item;
		}
		throw new SQLException("Unknown value " + val + " for " + _values[0].getDeclaringClass().getSimpleName());
	}
}
